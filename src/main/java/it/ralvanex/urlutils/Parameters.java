package it.ralvanex.urlutils;

/**
 * Coppia nome/valore di una richiesta: header per HTTPUrlConnectionProvider, parametro della query
 * per ApacheHttpClientProvider.
 */
public class Parameters {

	/**
	 * Name of the header or query parameter that value is sent with.
	 */
	private String nama = null;

	private String value = null;

	public String getNama() {
		return nama;
	}

	public void setNama(String nama) {
		this.nama = nama;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
