/*
 * Pairs an error record with its creation time, which SessionErrors uses to expire it.
 */
package beldetia.jchem.cartridge.rmi.impl.errcache;

import beldetia.jchem.cartridge.sharedorajcsrv.rmi.transferobj.search.ErrorRecord;

import java.util.Date;

class ErrorRecordWrapper {

	ErrorRecord errorRecord;
	Date timeStamp;
	
	public ErrorRecordWrapper(ErrorRecord errorRecord) {
		this.errorRecord = errorRecord;
		this.timeStamp = new Date();
	}
	
}
