/*
 * Describes one row that failed during a scan: a scan id, row id and cd id, with an error message
 * and a note. The constructor sets all five fields and nothing else writes them, so an instance
 * behaves as a fixed value object whose equality and hash cover every field.
 */
package beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search;

import java.io.Serializable;

public class ErrorRecord implements Serializable {
	private long scanId;
	private String rowid;
	private int cdId;
	private String errorMessage;
	private String note;
	
	public ErrorRecord(long scanId, String rowid, int cdId, String errorMessage,
			String note) {
		super();
		this.scanId = scanId;
		this.rowid = rowid;
		this.cdId = cdId;
		this.errorMessage = errorMessage;
		this.note = note;
	}

	public long getScanId() {
		return scanId;
	}

	public String getRowid() {
		return rowid;
	}

	public int getCdId() {
		return cdId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getNote() {
		return note;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cdId;
		result = prime * result
				+ ((errorMessage == null) ? 0 : errorMessage.hashCode());
		result = prime * result + ((note == null) ? 0 : note.hashCode());
		result = prime * result + ((rowid == null) ? 0 : rowid.hashCode());
		result = prime * result + (int) (scanId ^ (scanId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class comparison means a subclass instance never equals an ErrorRecord.
		if (getClass() != obj.getClass())
			return false;
		ErrorRecord other = (ErrorRecord) obj;
		if (cdId != other.cdId)
			return false;
		if (errorMessage == null) {
			if (other.errorMessage != null)
				return false;
		} else if (!errorMessage.equals(other.errorMessage))
			return false;
		if (note == null) {
			if (other.note != null)
				return false;
		} else if (!note.equals(other.note))
			return false;
		if (rowid == null) {
			if (other.rowid != null)
				return false;
		} else if (!rowid.equals(other.rowid))
			return false;
		if (scanId != other.scanId)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ErrorRecord [scanId=" + scanId + ", rowid=" + rowid
				+ ", cdId=" + cdId + ", errorMessage=" + errorMessage
				+ ", note=" + note + "]";
	}	
}
