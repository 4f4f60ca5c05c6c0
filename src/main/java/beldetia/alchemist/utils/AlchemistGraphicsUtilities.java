package beldetia.alchemist.utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Shared colours and strokes for Alchemist painting.
 */
public class AlchemistGraphicsUtilities {
	public static final Color ALCHEMIST_TOOLTIP_BGR = new Color(0xFF,0xFA,0xB4);
	public static final Color ALCHEMIST_ORANGE = new Color(0xFD,0xB6,0x40);
	public static final Color ALCHEMIST_GRAY = new Color(0xC0, 0xC0, 0xC0);
	public static final Color ALCHEMIST_SIDEBAR_BGR_GRADIENT1 = new Color(0x24, 0x82, 0x9C);
	public static final Color ALCHEMIST_SIDEBAR_BGR_GRADIENT2 = new Color(0x3C, 0x92, 0xA9);
	/**
	 * Dash pattern of 5 units on and 5 off; dot1 gives 1 on and 1 off.
	 */
	private static final float dash1[] = {5.0f};
	private static final float dot1[] = {1.0f};
	public static final BasicStroke DASHED_STROKE =
        new BasicStroke(1.0f,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER,
                        5.0f, dash1, 0.0f);
	public static final BasicStroke DOTTED_STROKE =
        new BasicStroke(1.0f,
                        BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_MITER,
                        1.0f, dot1, 0.0f);
	public static final BasicStroke NORMAL_STROKE = new BasicStroke();
	
	/**
	 * Create a washed-out (disabled looking) image of the given component.
	 * @param component The Component object from which the disabled image should be created
	 * @return Washed-out image of the given component
	 */
	public static BufferedImage createDisabledImage(Component component) {
		// Sizes are clamped to at least 1 because BufferedImage rejects a zero width or height,
		// for example on a component that has not been laid out yet.
		BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()), BufferedImage.TYPE_3BYTE_BGR);
		component.paint(image.getGraphics());
		Graphics g2 = image.getGraphics();
		// A white overlay with alpha 150 of 255 washes out the painted component.
		g2.setColor(new Color(255,255,255,150));
		g2.fillRect(0, 0, image.getWidth(), image.getHeight());
		g2.dispose();
		return image;		
	}
	
	/**
	 * Create GrayScaled color
	 * @param c given color
	 * @return GrayScaled color
	 */
	public static Color greyscale(Color c) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        
        // Plain average with integer truncation, so (30, 60, 91) becomes 60.
        int yy = (r + g + b) / 3;
        return new Color(yy, yy, yy);
	}

	// extra row spacing added to the font's line height
	private static final float FONT_VERTICAL_COMPENSATION_SHIFT = 5f;

	/**
	 * Paint given message on the component
	 * @param g graphics
	 * @param message string 
	 * @param color of the paint
	 * @param width of component
	 * @param height of component
	 */
	public static void renderMessageOnComponent(Graphics g, String message, Color color, int width, int height) {
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setColor(color);

		String[] text = message.split("\n");
		// Line height is measured on the whole message rather than on each line, plus a 5 px gap.
		float rowSpace = (g2.getFontMetrics(g2.getFont()).getLineMetrics(message, g2).getHeight()+FONT_VERTICAL_COMPENSATION_SHIFT);
		// Centres the block vertically and offsets to the baseline. For example, height 100,
		// rowSpace 20 and 2 lines give y = 30 + 13.3 = 43.3.
		float y = (height - rowSpace*text.length)/2f + 2f*rowSpace/3f;
    
		for (int i = 0; i < text.length; i++) {
			// Each line is centred horizontally on its own width. The integer division drops half
			// pixels.
			float x = (width - g2.getFontMetrics(g2.getFont()).stringWidth(text[i])) / 2;
			g2.drawString(text[i], x, y+i*rowSpace);
		}
		g2.dispose();
	}
}
