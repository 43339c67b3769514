package it.ralvanex.urlutils.rest;

import it.ralvanex.urlutils.RequestData;
import it.ralvanex.urlutils.URLCredentials;
import it.ralvanex.urlutils.UrlClient;
import it.ralvanex.urlutils.UrlReturn;

import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Client per connessione Rest.
 * </p>
 */
public class RestClient
{

    /**
     * The default logger is named after UrlClient, not RestClient.
     */
    private static final Logger defaultLogger =  LoggerFactory.getLogger(UrlClient.class.getName());

    private Logger logger = null;

    private UrlClient client = null;

    boolean debug = false;

    /**
     * <p>
     * Costruttore dell'oggetto con i parametri essenziali.
     * </p>
     *
     * @param client
     *            oggetto per la connessione via https
     * @param truststore
     *            oggetto <code>KeyStore</code> contenente i certificato di CA
     *            riconosciute dal client. Questo oggetto non è necessario se
     *            viene impostato il parametro <code>ignorecert</code> a
     *            <code>true</code>.
     * @param ignorecert
     *            true significa che l'eventuale errore di certificato server
     *            viene ignorato
     */
    public RestClient(UrlClient client, KeyStore truststore, boolean ignorecert)
    {
        this(client, truststore, ignorecert, null);
    }

    /**
     * <p>
     * Costruttore dell'oggetto con i parametri essenziali.
     * </p>
     *
     * @param client
     *            oggetto per la connessione via https
     * @param truststore
     *            oggetto <code>KeyStore</code> contenente i certificato di CA
     *            riconosciute dal client. Questo oggetto non è necessario se
     *            viene impostato il parametro <code>ignorecert</code> a
     *            <code>true</code>.
     * @param ignorecert
     *            true significa che l'eventuale errore di certificato server
     *            viene ignorato
     * @param logger
     *            <code>Logger</code> da utilizzare al posto di quello di
     *            default
     */
    public RestClient(UrlClient client, KeyStore truststore, boolean ignorecert, Logger logger)
    {
        if (logger == null) {
            this.logger = defaultLogger ;
        } else {
            this.logger = logger;
        }
        this.client = client;
        // ignorecert wins, and the truststore is then not set. With false and a null truststore
        // the client is left unchanged.
        if (ignorecert) {
            client.setSSLTrustAllRoot(ignorecert);
            client.setSSLHallHostVerified(ignorecert);
        } else if (truststore != null) {
            client.setTrustStore(truststore);
        }
        // Debug logging is on only when this property is exactly "true". It is read once, here.
        String name = "esecurity.asb.gw.debug";
        if (System.getProperties().getProperty(name) != null) {
            debug = (System.getProperties().getProperty(name).equals("true"));
        }
    }

    /**
     * <p>
     * Metodo per la connessione via POST ad una url con il contenuto in ingresso
     * alla chiamata del metodo. Il client inserisce automaticamente l'intestazione HTTP.
     *
     * <pre>
     * {@code Content-Type: application/json}
     * </pre>
     * </p>
     *
     * @param url
     *            indirizzo di destinazione
     * @param value
     *            contenuto JSON da inviare
     * @param cred
     *            credenziali per la connessione
     * @return stringa di risposta, vuota in caso di errore
     */
    public String sendJson(String url, String value, URLCredentials cred)
    {
        String strReturn = "";
        try {
            RequestData rdata = new RequestData();
            // A null value throws here. The catch below turns that into an empty result.
            rdata.setPostdata(value.getBytes("UTF8"));
            rdata.setType("JSON");
            if( debug ){
                // The whole request body is logged.
                logger.debug( value );
            }
            UrlReturn ret = client.downloadUrl(url, rdata, cred);
            // Any status beginning with "OK" counts as success.
            if (ret.getStatus().startsWith("OK")) {
                strReturn = new String(ret.getData(), "UTF-8");
            } else {
                logger.error(ret.getStatusMessage());
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage());
        }
        return strReturn;
    }

    /**
     * <p>
     * Metodo per la connessione via POST ad una url con il contenuto in ingresso
     * alla chiamata del metodo. Il client inserisce automaticamente l'intestazione HTTP.
     *
     * <pre>
     * {@code Content-Type: application/json}
     * </pre>
     * </p>
     *
     * @param url
     *            indirizzo di destinazione
     * @param value
     *            contenuto JSON da inviare
     * @param cred
     *            credenziali per la connessione
     * @return byte della risposta, null in caso di errore
     */
    public byte[] sendJsonByte(String url, byte[] value, URLCredentials cred )
    {
        // null is returned on any failure, after the error is logged.
        byte[] arrReturn = null;
        try {
            RequestData rdata = new RequestData();
            rdata.setPostdata(value);
            rdata.setType("JSON");
            if( debug ){
                // The body is decoded as UTF-8 only for logging.
                logger.debug(new String(value, "UTF-8"));
            }
            UrlReturn ret = client.downloadUrl(url, rdata, cred);
            // A non-OK status is turned into an exception, so the single catch handles logging and
            // the null result.
            if (!ret.getStatus().startsWith("OK")) {
                throw new Exception("UrlReturn is null: " + ret.getStatusMessage());
            }
            arrReturn = ret.getData();
        } catch (Exception ex) {
            logger.error("Errore metodo sendJsonByte(): " + ex.getMessage());
        }
        return arrReturn;
    }
}
