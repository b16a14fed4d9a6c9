import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsFlagsTest {

    @Test
    public void singleBitFlagsAndTheTwoBitField() {
        GMIDlet.settings = 39;
        GMIDlet.setFlag(4, 0);
        assertEquals(35, GMIDlet.settings);
        assertEquals(0, GMIDlet.getFlag(4));
        GMIDlet.setFlag(32, 5);
        assertEquals(1, GMIDlet.getFlag(32));
        GMIDlet.setFlag(3, 2);
        assertEquals(2, GMIDlet.getFlag(3));
        assertEquals(1, GMIDlet.getFlag(32));
    }
}
