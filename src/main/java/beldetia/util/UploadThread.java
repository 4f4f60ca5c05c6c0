package beldetia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * This class contains a thread that extracts the uploaded file into a temporary location.
 */
public class UploadThread extends Thread {

    private HttpStreamToFile httpSTF;
    private boolean finished=false;
    private boolean success=false;
    private int StreamLength;
    private Exception error=null;

    /**
     * Set up the parameters for the File uploading thread.
     *
     * @param crlfStr Represents the CRLF String from the head of the first delimited object in the stream.
     * @param inputStreamLength Length of the uploaded file.
     * @param inputStream Stream of the uploaded file.
     */
    public void setParams(String crlfStr, int inputStreamLength,
    		InputStream inputStream) {

    	try {
    		httpSTF = new HttpStreamToFile(crlfStr, inputStreamLength, inputStream);
        } catch (Exception ex) {
            // A failure here is printed and rethrown, so the caller learns of it at once
            // instead of meeting a null httpSTF later.
            System.err.println(ex);
            throw new IllegalStateException(ex);
        }
        // The length is stored once construction succeeded, so getPercent and run can
        // compare against it.
        StreamLength = inputStreamLength;
    }

    /**
     * Set up the parameters for the File uploading thread.
     *
     * @param crlfStr Represents the CRLF String from the head of the first delimited object in the stream.
     * @param inputStreamLength Length of the uploaded file.
     * @param inputStream Stream of the uploaded file.
     * @param uploadDirectory Defines the folder where the uploaded file should be placed.
     */
    public void setParams(String crlfStr, int inputStreamLength,
    		InputStream inputStream, String uploadDirectory) {

    	try {
            httpSTF = new HttpStreamToFile(crlfStr, inputStreamLength, inputStream, uploadDirectory);
        } catch (Exception ex) {
            System.err.println(ex);
            throw new IllegalStateException(ex);
        }
        StreamLength = inputStreamLength;
    }

    /**
     * Set up the parameters for the File uploading thread.
     *
     * @param crlfStr Represents the CRLF String from the head of the first delimited object in the stream.
     * @param inputStreamLength Length of the uploaded file.
     * @param inputStream Stream of the uploaded file.
     * @param uploadDirectory Defines the folder where the uploaded file should be placed.
     * @param fileName Sets the fileName of the uploaded file.
     */
    public void setParams(String crlfStr, int inputStreamLength,
    		InputStream inputStream, String uploadDirectory, String fileName) {
    	try {
            httpSTF = new HttpStreamToFile(crlfStr, inputStreamLength, inputStream, uploadDirectory, fileName);
        } catch (Exception ex) {
            System.err.println(ex);
            throw new IllegalStateException(ex);
        }
        StreamLength = inputStreamLength;
    }

    /**
     * Returns the content of the uploaded file.
     *
     * @return The content of the uploaded file.
     */
    public String getFileContent() {
    	return this.httpSTF.getFileContent();
    }

    /**
     * Returns the data that is already saved.
     *
     * @return The length of the saved data.
     */
    public synchronized int getData() {
    	return this.httpSTF.getSavedData();
    }

    /**
     * Returns the new file name after the conversion.
     *
     * @return The new file name.
     */
    public String getFileName() {
    	return this.httpSTF.getFileName();
    }

    /**
     * Returns the uploaded file.
     *
     * @return The uploaded file.
     */
    public synchronized File getFile() {
    	return this.httpSTF.getFile();
    }

    /**
     * Returns the file size after the conversion.
     *
     * @return The file size.
     */
    public int getFileSize() {
    	return this.httpSTF.getFileSize();
    }

    /**
     * Returns the previous fileName of the uploaded file.
     *
     * @return The previous file name.
     */
    public String getDefaultFileName() {
    	return this.httpSTF.getOldFileName();
    }

    /**
	 * Returns the name of the parameters submited beside the file.
	 * 
	 * @return The enumeration of the parameter names.
	 */
    public Enumeration<String> getParameterNames() {
        return this.httpSTF.getParameterNames();
    }

    /**
	 * Returns the submitted parameter values for the upload process.
	 * 
	 * @param name The name of the parameter.
	 * @return The value of the defined parameter.
	 */
    public String getParameter(String name) {
        return this.httpSTF.getParameter(name);
    }

    /**
     * Checks if the file uploading process is finished.
     *
     * @return True or false.
     */
    public boolean isFinished() {
    	// Not synchronized or volatile, so a polling thread may see the write from run late.
    	return this.finished;
    }

    /**
     * Set the value of the finished variable.
     *
     * @param finished Sets the finished variable to true or false.
     */
    public void setFinished(boolean finished) {
    	// The flag is pushed to httpSTF as well, and httpSTF must already exist or this throws.
    	this.finished = finished;
        this.httpSTF.setFinished(finished);
    }

    /**
     * Returns the percentage of the whole file downloaded.
     *
     * @return The percentage.
     */
    public synchronized int getPercent() {
        int savedLength = this.httpSTF.getSavedData();
        // With 0 saved of 1000 this gives 0, and 1 of 1000 rounds up to 1, so any progress shows
        // at least one percent. A StreamLength of zero yields NaN or infinity before the cast.
        return (int) java.lang.Math.ceil(((double) savedLength / (double) StreamLength) * 100);
    }
    
    /**
     * Run method of the thread.
     */
    public void run() {
        try {
            success = false;
            this.httpSTF.readAndSaveRequest();
            // Success requires the saved byte count to equal the declared length exactly; a short
            // or longer stream finishes without error but with success false.
            if (getData() == StreamLength) {
                success = true;
                error = null;
            }
        } catch (IOException ex) {
        	ex.printStackTrace();
            // Only IOException is caught; any other exception ends the thread with finished set,
            // success false and error left null.
            error = ex;
        } finally {
        	// Set in finally so pollers of isFinished stop waiting even after a failed read.
        	finished = true;
        }
    }

	public boolean getSuccess() {
		return success;
	}

	public Exception getError() {
		return error;
	}
	
}
