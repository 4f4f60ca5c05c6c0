/*
 * Gathers a picture and two text payloads through setters, then passes them to a COM object
 * created from PROGID, which places an OLE object on the clipboard. It can also read such an
 * object back as a string. Each operation creates and releases its own Dispatch. Any Throwable
 * sets usable to false, which isUsable then reports. The setters have to be called before
 * oleToClipboard, because it clears every payload field when it finishes.
 */
package beldetia.marvin.modules.win.ole;

import com.jacob.com.Dispatch;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

public class WinOLEDocument implements OLEDocument {

	private static final String PROGID = "MarvinOLE.Document";
	
	/**
	 * Starts true, and the only assignments after the constructor set it to false.
	 */
	private boolean usable;
	
	private String emfData;
	private byte[] emfStream;
	private String mrvStr;
	private String molStr;
	
	public WinOLEDocument() {
		usable = true;
		emfData = null;
		emfStream = null;
		mrvStr = null;
		molStr = null;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
	
	@Override
	public String oleFromClipboard() {
		Variant v = null;
		Dispatch obj = null;
		String retval = null;
		try {
			obj = new Dispatch(PROGID);
			v = Dispatch.call(obj, "oleFromClipboard");
			// If the result is null or a null Variant, retval stays null.
			if (v != null && !v.isNull()) {
				retval = v.getString();
			}
		} catch (Throwable ex) {
			usable = false;
			return retval;
		} finally {
			if (v != null) {
				v.safeRelease();
				v = null;
			}
			if (obj != null) {
				obj.safeRelease();
				obj = null;
			}
		}
		return retval;
	}
	
	@Override
	public void oleToClipboard() {
		Dispatch obj = null;
		Variant v = null;
		SafeArray ar = null;
		try {
			obj = new Dispatch(PROGID);
			
			// The byte stream takes precedence, and emfData is sent only when emfStream is null.
			if (emfStream != null) {
				ar = new SafeArray(Variant.VariantByte, emfStream.length);
				ar.fromByteArray(emfStream);
				v = new Variant();
				v.putSafeArray(ar);
				Dispatch.call(obj, "setEMFPictureStream", new Object[] {ar});
			} else {
				Dispatch.call(obj, "setEMFDatas", new Object[] {emfData});
			}
			// The payloads are sent first, then oleToClipboard and close are called on the same
			// object.
			Dispatch.call(obj, "setMOLData", new Object[] {molStr});
			Dispatch.call(obj, "setMrvData", new Object[] {mrvStr});
			Dispatch.call(obj, "oleToClipboard");
			Dispatch.call(obj, "close");
		} catch (Throwable ex) {
			usable = false;
			return;
		} finally {
			if (ar != null) {
				ar.safeRelease();
			}
			if (v != null) {
				v.safeRelease();
			}
			if (obj != null) {
				obj.safeRelease();
				obj = null;
			}
			// The payloads are cleared even after a failure, so each export needs fresh setter
			// calls.
			mrvStr = null;
			molStr = null;
			emfData = null;
			emfStream = null;
		}
	}
	
	@Override
	public void setEMFDatas(String imgData) {
		emfData = imgData;
	}
	
	@Override
	public void setEMFPictureStream(byte[] imgStream) {
		emfStream = imgStream;
	}
	
	@Override
	public void setMOLData(String molStr) {
		this.molStr = molStr;
	}
	
	@Override
	public void setMrvData(String mrvStr) {
		this.mrvStr = mrvStr;
	}
	
}
