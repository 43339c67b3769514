package it.ralvanex.urlutils;

import java.util.ArrayList;
import java.util.List;

public class RequestData {

	private byte[] postdata = null;
	/**
	 * Starts as an empty list, but setParam can replace it with null, so readers must not assume a
	 * non-null list.
	 */
	private List<Parameters> param = new ArrayList<Parameters>();

	/**
	 * per download dati con utilizzo webservices soap
	 */
	private String soapAction = null;
	
	/**
	 * tipo di dati per il download webservices
	 */
	private String type = null;
		
	
    public List<Parameters> getParam() {
        return this.param;
    }
    
    public void setParam(List<Parameters> param) {
        this.param = param;
    }

	/**
	 * @return the postdata
	 */
	public byte[] getPostdata() {
		return postdata;
	}

	/**
	 * @param postdata the postdata to set
	 */
	public void setPostdata(byte[] postdata) {
		// The array is stored as given, not copied, so later changes to the caller's array show up
		// in the request body.
		this.postdata = postdata;
	}

	/**
	 * @return the soapAction
	 */
	public String getSoapAction() {
		return soapAction;
	}

	/**
	 * @param soapAction the soapAction to set
	 */
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
}
