package beldetia.alchemist;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 page that can fade in and out over a glass image
 */
public abstract class AlchemistGlassPage extends AlchemistPage {
	/**
	 * serial version identifier
	 */
	private static final long serialVersionUID = 1836082717872977708L;
	/**
	 * property key for fade event
	 */
	public final static String PROPERTY_KEY_FADE = "AlchemistGlassPage_Fade";
	/**
	 * property value for fade in
	 */
	public final static int PROPERTY_VALUE_SHOWING = 1;
	/**
	 * property value for fade out
	 */
	public final static int PROPERTY_VALUE_HIDING = -1;
	/**
	 * property value for no fading
	 */
	public final static int PROPERTY_VALUE_STOPPED = 0;
	
	/**
	 * image for the glass page
	 */
	private Image backgroundImage = null;
	/**
	 * fade delay
	 */
	private int fadeDelay = 50;
	/**
	 * fade step
	 */
	private float fadeStep = 0.25f;
	/**
	 * fade direction
	 */
	private int fadeDirection = -1;
	/**
	 * opacity value
	 */
	private float fadeValue = 1f;
	/**
	 * image composite
	 */
	private Composite fadeComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getFadeValue());
	/**
	 * true, if fading is active
	 */
	boolean isFading = false;
	/**
	 * value of the last fade property
	 */
	int lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
	
	/**
	 * timer for fading
	 */
	private Timer fadeTimer = new Timer(fadeDelay, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			setFadeValue(getFadeValue() + (getFadeDirection() * getFadeStep()));
			if (getFadeValue() > 1)
				setFadeValue(1);
			if (getFadeValue() < 0)
				setFadeValue(0);
			setFadeComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getFadeValue()));
			// Exact compare is sound because of the clamp just above.
			if ((getFadeValue() == 1) || (getFadeValue() == 0)) {
				getFadeTimer().stop();
				// Direction 1 means hiding: the image fades in to full alpha and only then is the
				// page hidden.
				if (getFadeDirection() == 1) // hiding
					AlchemistGlassPage.super.setVisible(false);

				// Listeners get STOPPED only when a fade finishes; a stop through setVisible
				// announces the new direction instead.
				firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_STOPPED);
				lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
			}
			repaint();
		}
	});
	
	/**
	 * constructor
	 */
	public AlchemistGlassPage() {
	}
	
	/**
	 * true if fading in and out is used
	 * @return boolean value of fade status
	 */
	public boolean isFadingEnabled() {
		return isFading;
	}
	
	/**
	 * set isFading to boolean
	 * @param value boolean for fadeing
	 */
	public void setFadingEnabled(boolean value) {
		isFading = value;
	}
	
	/**
	 * set the image for the glass page
	 * @param image image 
	 */
	public void setGlassImage(Image image) {
		backgroundImage = image;
	}
	
	/**
	 * Sets the visibility of the Component. This method supports animation by using the
	 * isFading property and an image set with the setGlassImage method.
	 * Calling this method with a true parameter will show the page and fade the image out.
	 * Calling this method with false will fade the image in and finally hide the page.
	 *
	 * @param show if true then show otherwise hide
	 * @see java.awt.Component#setVisible(boolean)
	 */
	public void setVisible(boolean show) {
		// Any running fade is stopped first, so a new call restarts from the current alpha rather
		// than running two fades at once.
		getFadeTimer().stop();
		if ((isFading) && (backgroundImage != null)) {
			if (show) {
				setFadeDirection(-1);
				// When showing, the page is made visible at once and the image fades out over it.
				super.setVisible(true);
				firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_SHOWING);
				lastFadePropertyValue = PROPERTY_VALUE_SHOWING;
			} else {
				setFadeDirection(1);
				firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_HIDING);
				lastFadePropertyValue = PROPERTY_VALUE_HIDING;
			}
			setFadeComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getFadeValue()));
			getFadeTimer().start();
		} else {
			firePropertyChange(PROPERTY_KEY_FADE, lastFadePropertyValue, PROPERTY_VALUE_STOPPED);
			lastFadePropertyValue = PROPERTY_VALUE_STOPPED;
			// Without fading the alpha is set straight to its end value: 0 when shown, 1 when
			// hidden.
			setFadeValue(show ? 0 : 1);
			super.setVisible(show);
		}
	}
	
	/**
	 * The delay of the fade Timer, which can be set by the fadeDelay property.
	 * The longer the delay, the less smooth the animation will be.
	 * @return fade delay
	 */
	public int getFadeDelay() {
		return fadeDelay;
	}
	
	/**
	 * The delay of the fade Timer, which can be set by the fadeDelay property.
	 * The longer the delay, the less smooth the animation will be.
	 * @param delay fade delay
	 */
	public void setFadeDelay(int delay) {
		fadeDelay = delay;
		// Null check because the timer field initialiser may not have run yet, or setFadeTimer may
		// have set null.
		if (getFadeTimer() != null)
			getFadeTimer().setDelay(delay);
	}
	
	/**
	 *  The step indicates the value added to the alpha value of the image, which can be set by the fadeStep property.
	 * @return fade step
	 */
	public float getFadeStep() {
		return fadeStep;
	}
	
	/**
	 * The step indicates the value added to the alpha value of the image, which can be set by the fadeStep property.
	 * @param step step value
	 */
	public void setFadeStep(float step) {
		fadeStep = step;
	}
	
	/**
	 * Renders the image onto the page
	 */
	public void paint(Graphics g) {
		
		super.paint(g);
		
		if ((backgroundImage != null) && (isFading)) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(getFadeComposite());
			// The translate offsets the page's own position, so the image lines up with its
			// parent's origin and not with this panel.
			g2.translate(-getX(), -getY());
			g2.drawImage(backgroundImage, 0, 0, null);
			g2.dispose();
		}
	}
	
	/**
	 * set fade value to argument
	 * @param value for fading transition
	 */
	protected void setFadeValue(float value) {
		fadeValue = value;
	}
	
	/**
	 * get the value of fading 
	 * @return value to fade with
	 */
	protected float getFadeValue() {
		return fadeValue;
	}
	
	/**
	 * set the direction of fading
	 * @param value to be set for fadeing value
	 */
	protected void setFadeDirection(int value) {
		fadeDirection = value;
	}
	
	/**
	 * get the direction of fading 
	 * @return int
	 */
	protected int getFadeDirection() {
		return fadeDirection;
	}
	
	/**
	 * fading compositium 
	 * @param value which composite you want to use
	 */
	protected void setFadeComposite(Composite value) {
		fadeComposite = value;
	}
	
	/**
	 * get the fading composite
	 * @return composite
	 */
	protected Composite getFadeComposite() {
		return fadeComposite;
	}
	
	/**
	 * set the fading timer to argument
	 * @param value timer
	 */
	protected void setFadeTimer(Timer value) {
		fadeTimer = value;
	}
	
	/**
	 * get real fading timer obj
	 * @return timer
	 */
	protected Timer getFadeTimer() {
		return fadeTimer;
	}
}
