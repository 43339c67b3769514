package it.ralvanex.urlutils;

/**
 * Esito di un download: status "OK" con i dati, oppure "KO" con il messaggio d'errore.
 */
public class UrlReturn {

	/**
	 * "OK" or "KO", compared by value.
	 */
	private String status = null;

	private String statusMessage = null;

	/**
	 * May be null; the test helper text() reads null as empty.
	 */
	private byte[] data = null;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
