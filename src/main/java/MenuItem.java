import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

	public static final int TYPE_STRING = 0;
	public static final int TYPE_TEXT = 1;
	public static final int TYPE_RADIO = 3;
	public static final int TYPE_TILE = 4;
	public static final int TYPE_RADIO_SPRITED = 6;
	public static final int TYPE_STRINGS_SPRITED = 7;
	public static final int TYPE_STRING_2L = 8;
	public static final int TYPE_STRINGS_X = 9;
	public static final int TYPE_HR = 10;

	public final byte type;
	
	public byte flags;
	public short index;
	public short heightHint, spacingX, spacingY, widthHint;
	public int command = -1;
	
	public String[] labels = Screen.texts;
	public short labelIndex;
	
	public short x, y;
	public byte anchor;
	
	public final Object value;
	public int[] values;
	
	public ItemList container;
	
	public boolean focusable = true, hidden;
	
	public byte initialAnchor;
	public byte defaultAnchor;
	
	/**
	 * Sets the anchor from the item type; string and two-line string items get 0, and every other
	 * type gets Graphics.VCENTER. The paint and measuring code later pass this anchor to
	 * BitmapFont as the font argument.
	 */
	private final void initAnchor( int type ) {
		switch( type ) {
			case TYPE_STRING:
			case TYPE_STRING_2L:
				anchor = 0;
			break;

			case TYPE_RADIO_SPRITED:
				anchor = Graphics.VCENTER;
			break;

			default:
				anchor = Graphics.VCENTER;
			break;
		}
	}
	
	/**
	 * A negative tag2 leaves values null, so nothing is drawn from the labels table; a
	 * non-negative tag2 becomes a single label index.
	 */
	public MenuItem( int type, int tag2, Object value ) {
		this.type = (byte) type;
		if( tag2 >= 0 ) {
			values = new int[1];
			values[0] = tag2;
		}
		this.value = value;
		this.labelIndex = -1;
		initAnchor( type );
		
		this.initialAnchor = this.anchor;
		this.defaultAnchor = this.anchor;

	}
	
	/**
	 * The values array is kept as given. Each entry is an index into labels, and index can pick
	 * one entry when there are several.
	 */
	public MenuItem( int type, int[] values, Object value ) {
		this.type = (byte) type;
		this.values = values;
		this.value = value;
		this.labelIndex = -1;
		initAnchor( type );
	}

	public MenuItem( int type, int tag2 ) {
		this.type = (byte) type;
		if( tag2 >= 0 ) {
			values = new int[1];
			values[0] = tag2;
		}
		this.value = null;
		this.labelIndex = -1;
		initAnchor( type );
	}

	/**
	 * Constructor for TYPE_STRINGS_SPRITED
	 */
	public MenuItem( int type, String a1, String a2, int tag2 ) {
		this.type = (byte) type;
		this.value = new String[] { a1, a2 };
		this.values = null;
		this.index = (short) tag2;
		this.labelIndex = -1;
	}
	
	/**
	 * The anchor argument is the alignment for drawn text, while this.anchor is the font. If a
	 * label is set, it is drawn first and the graphics are translated down one font-0 line. Every
	 * exit path translates back by offsetY, so the caller's translation is left unchanged.
	 */
	public final void paint( Graphics g, final int anchor ) {
		final int a = this.anchor;
		int offsetY = 0;
		if( labelIndex != -1 ) {
			offsetY = BitmapFont.getLineHeight( 0 ) + 0;
			BitmapFont.drawText( 0, labels[ labelIndex ], x + 10, y, anchor );
			g.translate( 0, offsetY );
		}
		if( value != null ) { 				
			switch( type )
			{

			case TYPE_RADIO_SPRITED:
			{
				final Sprite s = (Sprite) value;
				// The sprite only advances its animation while the owning list is animating.
				// Otherwise it draws the same frame each time.
				if( container.animating ) {
					s.update();
				}
				final int t = g.getTranslateX();
				final int t2 = g.getTranslateY();
				// The translation is cleared and added back into the coordinates, so the sprite is
				// drawn at the same on-screen place. Subtracting the bounds top puts the sprite's
				// top edge at y.
				g.translate( -t, -t2 );
				s.draw( t + x, t2 + y - s.getBoundsTop() );
				g.translate( t, t2 );
			}
			break;
			
			case TYPE_HR:
				// value is {width, color}. The line is drawn at y 0 of the current translation,
				// and x and y are not used. For example, width 100 right-aligned runs from -100 to
				// 0, and centered runs from -50 to 50.
				GMIDlet.graphics.setColor( ((int[])value)[1] );
				int start = 0, width = ((int[])value)[0];
				
				// Align right
				if( ( anchor & Graphics.RIGHT ) != 0 ) {
					start -= width;
					
				// Align center
				} else if( ( anchor & Graphics.HCENTER ) != 0 ) {
					start -= width >> 1;
				}
				GMIDlet.graphics.drawLine( start, 0, start + width, 0 );
			break;
					
			case TYPE_TEXT:
			{
				// Only this one exact string is wrapped with font 2 at width 150 into lines spaced
				// six pixels apart, and the method returns early, undoing the label translate
				// first.
				if( value.equals( "恭喜你完成了所有的关卡.你和米奇是最佳拍档!") ) {
					final String[] lines = ItemList.splitLines( new Vector(), (String) value, 150, 2 );
					final int lh = BitmapFont.getLineHeight( 2 ) + 6;
					for( int i = 0; i < lines.length; i++ ) {
						BitmapFont.drawText( 2, lines[ i ], x, y + i * lh, anchor );
					}
					g.translate( 0, -offsetY );
					return;
				} else {
					// While OptionsScreen.keepOpen is set, the text is shifted 8 pixels left.
					if( OptionsScreen.keepOpen ) {
						BitmapFont.drawText( a, (String) value, x - 8, y, anchor );
					} else {
						BitmapFont.drawText( a, (String) value, x, y, anchor );
					}
										
				}				
			}
			break;
			
			case TYPE_TILE:
				if( value instanceof byte[] )
				{
					// A two-byte value is drawn as a stored image. Any other length passes its
					// first five bytes to drawTile.
					if( ((byte[])value).length == 2 )
					{
						GMIDlet.drawStoredImage( ((byte[])value)[0], x, y, ((byte[])value)[1] );
					}
					else
					{
						GMIDlet.drawTile( ((byte[])value)[0], x, y, ((byte[])value)[1], ((byte[])value)[2], ((byte[])value)[3], ((byte[])value)[4] );
					}
				}
			break;
			
			case TYPE_STRING_2L:
			{
				int lineY = y;
				final int lineHeight = BitmapFont.getLineHeight( a ) + 0;
				for( int i = 0; i < ((String[])value).length; i++ )
				{
					BitmapFont.drawText( a, ((String[])value)[i], x, lineY, anchor );
					lineY += lineHeight;
				}
			}
			break;
			
			case TYPE_STRINGS_X:
				final MenuItem[] options = (MenuItem[]) value;
				// Each child is drawn at the current translation and then shifted right by its
				// width. For example, with a start translation of 5 and widths 30 and 40, the
				// translation ends at 75, and the final translate by 5 - 75 puts it back.
				final int inc = g.getTranslateX();
				for( int i = 0; i < options.length; i++ ) {
					final MenuItem item = options[ i ];
					item.paint( g, anchor );
					g.translate( item.getWidth(), 0 );
				}
				g.translate( inc - g.getTranslateX(), 0 );
			break;
			
			case TYPE_STRINGS_SPRITED:
				BitmapFont.drawText( a, ((String[])value)[ 0 ], x, y, Graphics.TOP | Graphics.LEFT );
				
				// Put the value on the next line if it does not fit beside the text
				int h = 0;
				// The first string is left-aligned at x, and the second is right-aligned at x +
				// index. For example, with x 10 and index 100, widths 60 and 55 add up to 115,
				// which is more than 110, so the second string drops one line.
				if( ( BitmapFont.measureText( a, ((String[])value)[0]) + BitmapFont.measureText( a, ((String[])value)[1]) ) > ( x + index ) ) {
					h = BitmapFont.getLineHeight( a );
				}			
				
				BitmapFont.drawText( a, ((String[])value)[ 1 ], x + index, y + h, Graphics.TOP | Graphics.RIGHT );
			break;
			
			case TYPE_STRING:
				if( value instanceof String ) {
					BitmapFont.drawText( a, ((String) value), x + 10, y, anchor );
				} else if( value instanceof String[] ) {
					// The final else branch has to hold a MenuItem[]. For both the String[] and
					// MenuItem[] forms, index picks the entry.
					BitmapFont.drawText( a, ((String[])value)[index], x + 10, y, anchor );
				} else if( value instanceof MenuItem ) {
					((MenuItem) value).paint( g, anchor );
				} else if( value instanceof Image ) {
					GMIDlet.drawImage( ((Image) value), x, y, anchor );
				} else {
					((MenuItem[])value)[index].paint( g, anchor );
				}
			break;
			
			default:
			break;
			
			}
			
			// Nested items draw themselves, so this skips the values pass below, undoing the label
			// translate first.
			if( type == TYPE_STRING && ( value instanceof MenuItem || value instanceof MenuItem[] ) ) {
                g.translate( 0, -offsetY );
                return;
			}
            
		}
		
		if( values != null ) { 				
			switch( type )
			{			
				
				case TYPE_STRING:
					// With several label indices, index picks one, and an out-of-range index falls
					// back to the first. For example, values {4, 7, 9} with index 1 draws
					// labels[7], and with index 5 it draws labels[4].
					if( values.length > 1 && index < values.length ) {
						BitmapFont.drawText( a, labels[ values[ index ] ], x + 10, y, anchor );
					} else {
						BitmapFont.drawText( a, labels[ values[ 0 ] ], x + 10, y, anchor );
					}
				break;
				
				case TYPE_TEXT:
					BitmapFont.drawText( a, labels[ values[ 0 ] ], x, y, anchor );
				break;

				case TYPE_STRING_2L:
					final int lineHeight = BitmapFont.getLineHeight( a ) + 0;
					int offset = 0;
					// One line per label reference.
					for( int i = 0; i < values.length; i++ )
					{
						BitmapFont.drawText( a, labels[ values[i] ], x, y + offset, anchor );
						offset += lineHeight;
					}
				break;
				
				default:
				break;
			}
		}
		
		g.translate( 0, -offsetY );
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final void setIndex( final int value ) {
		index = (short) value;
	}
	
	/**
	 * Tells if the menu item can be selected by the user.
	 */
	public final boolean isSelectable() {
		// Only radio, string, two-line string and multi-string items can take focus, and then only
		// while focusable is true.
		return focusable && ( type == MenuItem.TYPE_RADIO || type == MenuItem.TYPE_STRING || type == MenuItem.TYPE_STRING_2L || type == MenuItem.TYPE_STRINGS_X );
	}
	
	/**
	 * The height starts from the label line, when a label is set, and then adds the content
	 * height. The cases are chosen on type and on the runtime class of value, in the same order
	 * paint uses.
	 */
	public final int getHeight() {
		int height = 0;
		if( labelIndex != -1 ) {
			height = BitmapFont.getLineHeight( 0 ) + 0;
		}
		
		if( value != null ) { 				
			switch( type )
			{

			case TYPE_TILE:
				if( value instanceof byte[] || value instanceof Object[] ) {
					// A text and byte array pair, as getWidth reads it, takes the image height.
					final byte[] info = value instanceof byte[] ? (byte[]) value : (byte[]) ((Object[])value)[ 1 ];
					if( info.length == 2 ) {
						return height + GMIDlet.getImageHeight( info[0] );
					} else {
						// For a multi-byte tile, the image height is divided by info[2], while
						// getWidth divides the width by info[1].
						return height + GMIDlet.getImageHeight( info[0] ) / info[2];
					}
				}
				// other tile values fall through to the sprite case

			case TYPE_RADIO_SPRITED:
			{
				final Sprite s = (Sprite) value;
				return height + ( s.getBoundsBottom() - s.getBoundsTop() );
			}

			case TYPE_STRINGS_SPRITED:
				// As in paint, the anchor is the font, and a second string that does not fit
				// beside the first takes one more line.
				height -= 2;
				if( ( BitmapFont.measureText( anchor, ((String[])value)[0]) + BitmapFont.measureText( anchor, ((String[])value)[1]) ) > ( x + index ) ) {
					height += BitmapFont.getLineHeight( anchor );
				}			
				// falls through to the shared height calculation
			
			case TYPE_STRING:
			case TYPE_TEXT:
				if( value instanceof MenuItem ) {
					return height + ((MenuItem) value).getHeight();
				} else if( value instanceof MenuItem[] ) {
					return height + ((MenuItem[])value)[index].getHeight();
				} else if( value instanceof Image ) {
					return height + ((Image) value).getHeight();
				} else {
					// Plain strings and string arrays are one line in the item's font.
					return height + BitmapFont.getLineHeight( getAnchor() );				
				}
			
			case TYPE_STRINGS_X:
				// A row of items is as tall as its tallest child, because paint lays the children
				// out side by side.
				int highest = 0;
				final MenuItem[] options = (MenuItem[]) value;
				for( int i = 0; i < options.length; i++ ) {
					final int currentHeight = options[ i ].getHeight();
					if( currentHeight > highest ) {
						highest = currentHeight;
					}
				}
				return height + highest;
			
			case TYPE_STRING_2L:
				return height + ((String[])value).length * ( BitmapFont.getLineHeight( getAnchor() ) + 0 );
				
			case TYPE_HR:
				// A rule is 1 pixel high, whether or not a label is set.
				return 1;
				
			default:
			break;
			}	
		}
		
		if( values != null ) {
			switch( type ) {			
			
			case TYPE_STRING:
			case TYPE_TEXT:
					return height + BitmapFont.getLineHeight( getAnchor() );
					
			case TYPE_STRING_2L:
					return height + values.length * ( BitmapFont.getLineHeight( getAnchor() ) + 0 );
					
			default:
				break;
			}
		}
		
		return height;
	}

	/**
	 * The width is the content width, widened to the label width when a label is set. A null value
	 * gives 0, except for the rule and multi-string cases, which read value directly.
	 */
	public final int getWidth() {
		int width = 0;
		switch( type ) {

			case TYPE_TILE:
				if( value != null ) {
					int h;
					byte[] info;
					if( value instanceof byte[] ) {
						info = (byte[]) value;
						h = 0;
					} else {
						// A non-byte-array tile value is read as {text, byte[]}, and the text
						// width is added in front of the image width.
						h = BitmapFont.measureText( getAnchor(), (String) ((Object[])value)[ 0 ] );
						info = (byte[]) ((Object[])value)[ 1 ];
					}
					if( info.length == 2 ) {
						width = h + GMIDlet.getImageWidth( info[0] );
					} else {
						width = h + GMIDlet.getImageWidth( info[0] ) / info[1];
					}
				}
			break;
			
			case TYPE_STRING:
			case TYPE_TEXT:
				if( value != null ) {

						if( value instanceof String ) {
							width = BitmapFont.measureText( getAnchor(), (String) value );
						} else if( value instanceof String[] ) {
							width = BitmapFont.measureText( getAnchor(), ((String[]) value)[ index ] );
						} else if( value instanceof MenuItem ) {
							width = ((MenuItem) value).getWidth();
						} else if( value instanceof MenuItem[] ) {
							width = ((MenuItem[]) value)[ index ].getWidth();
						}
						// When value is set, this break leaves the switch, so values is never
						// measured. An Image value measures as 0 here.
						break;
					}
					
				if( values != null ) {
					// The label entry is chosen by the same index rule that paint uses for string
					// items.
					if( values.length > 1 && index < values.length ) {
						width = BitmapFont.measureText( getAnchor(), labels[ values[ index ] ] );
					} else {
						width = BitmapFont.measureText( getAnchor(), labels[ values[ 0 ] ] );	
					}
				}
			break;
			
			case TYPE_STRING_2L:
				if( value != null ) {
					for( int i = 0; i < ((String[]) value).length; i++ ) {
						width = Math.max( width, BitmapFont.measureText( getAnchor(), ((String[]) value)[ i ] ) );
					}
				}
			break;
			
			case TYPE_STRINGS_X:
				final MenuItem[] items = (MenuItem[]) value;
				for( int i = 0; i < items.length; i++ ) {
					// The children are placed side by side, so their widths add up.
					width += items[ i ].getWidth();
				}
			break;
			
			case TYPE_HR:
				width = ((int[])value)[0];
			break;
			
			default:
			break;
		}

		if( labelIndex != -1 ) {
			// The label is measured in font 0, the font that paint draws it with.
			width = Math.max( width, BitmapFont.measureText( 0, labels[ labelIndex ] ) );
		}
		
		return width;
	}
	
	public final int getAnchor() {
		return anchor;
	}
}
