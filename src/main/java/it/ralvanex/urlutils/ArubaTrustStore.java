/*
 * Builds one process-wide KeyStore of trusted certificates, once, when the class is first
 * initialized, and hands it out through a static getter. The static initializer reads the system
 * property esecurity.rsts. If it names an existing file, that file is loaded as a JKS store. If
 * the property is unset or empty, or the file is missing, initDefault parses four PEM certificates
 * held as string constants and puts them into a new in-memory JKS store. Both paths write the
 * shared field trustStoreRs, which getTSRS returns. Any exception while loading is logged and
 * swallowed, so class initialization itself completes normally.
 */
package it.ralvanex.urlutils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * All state and behaviour are static, so the store is ready as soon as the class is loaded and no
 * instance is needed to reach it.
 */
public class ArubaTrustStore {   

    /**
     * Receives debug messages naming which loading path was taken and an error entry when loading
     * throws.
     */
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NullTrustManager.class.getName());

    /**
     * Written only during class initialization. Afterwards it holds one of three things: a loaded
     * store; null, if an exception occurs before any KeyStore instance is created; or an instance
     * that was never loaded, if load itself throws after getInstance succeeded.
     */
    private static KeyStore trustStoreRs;

    //Certificate
    private static final String root =  "-----BEGIN CERTIFICATE-----\n"+
                                        "MIIEpjCCA46gAwIBAgIQaROHsnolGR1KH7nA4AD/eDANBgkqhkiG9w0BAQUFADBt\n"+
                                        "MQswCQYDVQQGEwJJVDEYMBYGA1UECgwPQXJ1YmFQRUMgUy5wLkEuMSgwJgYDVQQL\n"+
                                        "DB9TZXJ2aXppIGRpIGNlcnRpZmljYXppb25lIFNTTCAxMRowGAYDVQQDDBFBcnVi\n"+
                                        "YVBFQyBTU0wgQ0EgMTAeFw0wOTAxMjkwMDAwMDBaFw0yOTAxMjkyMzU5NTlaMG0x\n"+
                                        "CzAJBgNVBAYTAklUMRgwFgYDVQQKDA9BcnViYVBFQyBTLnAuQS4xKDAmBgNVBAsM\n"+
                                        "H1NlcnZpemkgZGkgY2VydGlmaWNhemlvbmUgU1NMIDExGjAYBgNVBAMMEUFydWJh\n"+
                                        "UEVDIFNTTCBDQSAxMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8giP\n"+
                                        "3QQJu7+gEZKKReAQ+Kwid7k/+YvN1+rS2oulGmFkT23FoeNyyzh4BmLBkTQUFrm6\n"+
                                        "1a2RCRFvUs6hxqDzGGeGkuM7kLrlYtaUpF/8zJn3y23UQiEvkgvLnr9JdNdweY8Y\n"+
                                        "EfabuNNBd4AXmekFmHYFJDpLclwmKqn4rCV/i6Fwh4683KsqwctNNSm2GlTeyAlI\n"+
                                        "I+B8BIikhieO25DXVGj6gNvl/3KM7t82kHHzRspMlcn7K43bqHMq2pOaG0oVVv3b\n"+
                                        "yuofp3LNKxsjnWxhGGF8r+Ww2wjIf7cR+202cznLSN9u40MkZmHz8q7/JSfffe5f\n"+
                                        "Oyb/HSbfT5zTozAnKwIDAQABo4IBQDCCATwwPwYIKwYBBQUHAQEEMzAxMC8GCCsG\n"+
                                        "AQUFBzABhiNodHRwOi8vb2NzcC5hcnViYXBlYy50cnVzdGl0YWxpYS5pdDASBgNV\n"+
                                        "HRMBAf8ECDAGAQH/AgEAMEYGA1UdIAQ/MD0wOwYKKwYBBAGB6C0BBTAtMCsGCCsG\n"+
                                        "AQUFBwIBFh9odHRwczovL2NhLmFydWJhcGVjLml0L2Nwcy5odG1sMG4GA1UdHwRn\n"+
                                        "MGUwY6BhoF+GXWh0dHA6Ly9vbnNpdGVjcmwuYXJ1YmFwZWMudHJ1c3RpdGFsaWEu\n"+
                                        "aXQvQXJ1YmFQRUNTcEFTZXJ2aXppZGljZXJ0aWZpY2F6aW9uZVNTTDEvTGF0ZXN0\n"+
                                        "Q1JMLmNybDAOBgNVHQ8BAf8EBAMCAQYwHQYDVR0OBBYEFOtWZ91JO3FXNft1Ewnr\n"+
                                        "WBluB5jMMA0GCSqGSIb3DQEBBQUAA4IBAQA07wpdJO9EiZ0O5eQ7VL6YTRRfB0dI\n"+
                                        "9UVgtdZhBpPXJAymnTI1r3vumbbp2ypWlhtfJahXc5mBFhGu0jBFTeNGS9ZrECad\n"+
                                        "gZWyNwZY0ZaGeSczrthpvbiakuGx/D54pKSyTimHBH2hyp7lA0qpD5H/XffVZSie\n"+
                                        "V4d8zhCWI3o0B8H5jd2cCUZipXfJAujaZvznjLwvkBHOWsvWavL/sNdoE+4lrz2F\n"+
                                        "a0kTL1IQ97+mxKxEfdqtpr0bCmcjZ1SdhxWpj1wxOpEmluYpNnbGdepxZNzEnslP\n"+
                                        "eGtPni2yaBUqNVLGMwUdpXKQgqvcg8gyCIKgxMPuWPWqCyMME85LiCOF\n"+
                                        "-----END CERTIFICATE-----\n";

    /**
     * Second embedded PEM certificate. It becomes roots[1] and is stored under alias "root2" in
     * the default store.
     */
    private static final String root1 = "-----BEGIN CERTIFICATE-----\n"+
                                        "MIIEQzCCAyugAwIBAgIEBydiAjANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJJ\n"+
                                        "RTESMBAGA1UEChMJQmFsdGltb3JlMRMwEQYDVQQLEwpDeWJlclRydXN0MSIwIAYD\n"+
                                        "VQQDExlCYWx0aW1vcmUgQ3liZXJUcnVzdCBSb290MB4XDTExMTEwNzIwMDEzNVoX\n"+
                                        "DTE4MTEwNzIwMDAyN1owaTELMAkGA1UEBhMCSVQxDjAMBgNVBAcMBU1pbGFuMSMw\n"+
                                        "IQYDVQQKDBpBY3RhbGlzIFMucC5BLi8wMzM1ODUyMDk2NzElMCMGA1UEAwwcQWN0\n"+
                                        "YWxpcyBBdXRoZW50aWNhdGlvbiBDQSBHMjCCASIwDQYJKoZIhvcNAQEBBQADggEP\n"+
                                        "ADCCAQoCggEBANpdmTyb5Dw0Ap9AHF5VkHEVZAbKV9VDsZZ5K06y1w+TTCEXeLKU\n"+
                                        "rg66lnMPPPPnrOkVoYQIgwx/WHYP2cA8s98gpyi/mVIf1PmZ1kkXBKQX61oqUb5g\n"+
                                        "+WLLn2mJzLQak9faN3YTCrGbMiYTZSB/hkcgJkxeN1XGQ2/9CRa0fF9Ix4kgvnUj\n"+
                                        "htf8kdrfubqHWmeQ+I8WtUUR19Q9IDPOJZw9Z/hivVojiRGKC7B3flf53m2PqIrj\n"+
                                        "0ZsYZkpWVZyunxU1LXRWf9l2tbu4HqxYiAA0Im9Zt8ihnZLeqILbBYiJ3SgfdLqK\n"+
                                        "gcggr02HfubvKC1CrvjJqytP/elKH7VXlV8CAwEAAaOCAQAwgf0wEgYDVR0TAQH/\n"+
                                        "BAgwBgEB/wIBADBTBgNVHSAETDBKMEgGCSsGAQQBsT4BADA7MDkGCCsGAQUFBwIB\n"+
                                        "Fi1odHRwOi8vY3liZXJ0cnVzdC5vbW5pcm9vdC5jb20vcmVwb3NpdG9yeS5jZm0w\n"+
                                        "DgYDVR0PAQH/BAQDAgEGMB8GA1UdIwQYMBaAFOWdWTCCR1jMrPoIVDaGezq1BE3w\n"+
                                        "MEIGA1UdHwQ7MDkwN6A1oDOGMWh0dHA6Ly9jZHAxLnB1YmxpYy10cnVzdC5jb20v\n"+
                                        "Q1JML09tbmlyb290MjAyNS5jcmwwHQYDVR0OBBYEFN1EikC37vTLDL3TXacAKODz\n"+
                                        "MUapMA0GCSqGSIb3DQEBBQUAA4IBAQCdZBugeIzk5qXaMQLehpQi+RsM7HvOpYwd\n"+
                                        "SMx2x9uehe+n14sBTvJRt1C/OYTPM+n6uES5+IEBMBcJ8A2y9a9aLf0Gl/bZ+rZb\n"+
                                        "Q954T8Y1GcbTeAnveRjVtmkWdR7Y+xCwKKFxvnN3M750Lkfj5CxFIcc2wQPlb8/g\n"+
                                        "ytFOnpIqPCoGeBibNH2z3Dso9aWIH00g54m5zOEpculGqbggwCE1i+MTtjZfhS0b\n"+
                                        "Nf53nHiYXxPX9bYdtIQeXAvQPAG2fKqpEW0usv3GLua19+cj/Ksc0oLeHpzjugzY\n"+
                                        "x50GTy6LKPtgzu0A19lLUEGAvltcksw0TRaREwTh28cTHDEWl7N1\n"+
                                        "-----END CERTIFICATE-----\n";

    /**
     * Third embedded PEM certificate. It becomes roots[2] and is stored under alias "root3".
     */
    private static final String root2 = "-----BEGIN CERTIFICATE-----\n"+
                                        "MIIFuzCCA6OgAwIBAgIIVwoRl0LE48wwDQYJKoZIhvcNAQELBQAwazELMAkGA1UE\n"+
                                        "BhMCSVQxDjAMBgNVBAcMBU1pbGFuMSMwIQYDVQQKDBpBY3RhbGlzIFMucC5BLi8w\n"+
                                        "MzM1ODUyMDk2NzEnMCUGA1UEAwweQWN0YWxpcyBBdXRoZW50aWNhdGlvbiBSb290\n"+
                                        "IENBMB4XDTExMDkyMjExMjIwMloXDTMwMDkyMjExMjIwMlowazELMAkGA1UEBhMC\n"+
                                        "SVQxDjAMBgNVBAcMBU1pbGFuMSMwIQYDVQQKDBpBY3RhbGlzIFMucC5BLi8wMzM1\n"+
                                        "ODUyMDk2NzEnMCUGA1UEAwweQWN0YWxpcyBBdXRoZW50aWNhdGlvbiBSb290IENB\n"+
                                        "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAp8bEpSmkLO/lGMWwUKNv\n"+
                                        "UTufClrJwkg4CsIcoBh/kbWHuUA/3R1oHwiD1S0eiKD4j1aPbZkCkpAW1V8IbInX\n"+
                                        "4ay8IMKx4INRimlNAJZaby/ARH6jDuSRzVju3PvHHkVH3Se5CAGfpiEd9UEtL0z9\n"+
                                        "KK3giq0itFZljoZUj5NDKd45RnijMCO6zfB9E1fAXdKDa0hMxKufgFpbOr3JpyI/\n"+
                                        "gCczWw63igxdBzcIy2zSekciRDXFzMwujt0q7bd9Zg1fYVEiVRvjRuPjPdA1Yprb\n"+
                                        "rxTIW6HMiRvhMCb8oJsfgadHHwTrozmSBp+Z07/T6k9QnBn+locePGX2oxgkg4YQ\n"+
                                        "51Q+qDp2JE+BIcXjDwL4k5RHILv+1A7TaLndxHqEguNTVHnd25zS8gebLra8Pu2F\n"+
                                        "be8lEfKXGkJh90qX6IuxEAf6ZYGyojnP9zz/GPvG8VqLWeICrHuS0E4UT1lF9gxe\n"+
                                        "KF+w6D9Fz8+vm2/7hNN3WpVvrJSEnu68wEqPSpP4RCHiMUVhUE4Q2OM1fEwZtN4F\n"+
                                        "v6MGn8i1zeQf1xcGDXqVdFUNaBr8EBtiZJ1t4JWgw5QHVw0U5r0F+7if5t+L4sbn\n"+
                                        "fpb2U8WANFAoWPASUHEXMLrmeGO89LKtmyuy/uE5jF66CyCU3nuDuP/jVo23Eek7\n"+
                                        "jPKxwV2dpAtMK9myGPW1n0sCAwEAAaNjMGEwHQYDVR0OBBYEFFLYiDrIn3hm7Ynz\n"+
                                        "ezhwlMkCAjbQMA8GA1UdEwEB/wQFMAMBAf8wHwYDVR0jBBgwFoAUUtiIOsifeGbt\n"+
                                        "ifN7OHCUyQICNtAwDgYDVR0PAQH/BAQDAgEGMA0GCSqGSIb3DQEBCwUAA4ICAQAL\n"+
                                        "e3KHwGCmSUyIWOYdiPcUZEim2FgKDk8TNd81HdTtBjHIgT5q1d07GjLukD0R0i70\n"+
                                        "jsNjLiNmsGe+b7bAEzlgqqI0JZN1Ut6nna0Oh4lScWoWPBkdg/iaKWW+9D+a2fDz\n"+
                                        "WochcYBNy+A4mz+7+uAwTc+G02UQGRjRlwKxK3JCaKygvU5a2hi/a5iB0P2avl4V\n"+
                                        "SM0RFbnAKVy06Ij3Pjaut2L9HmLecHgQHEhb2rykOLpn7VU+Xlff1ANATIGk0k9j\n"+
                                        "pwlCCRT8AKnCgHNPLsBA2RF7SOp6AsDT6ygBJlh0wcBzIm2Tlf05fbsq4/aC4yyX\n"+
                                        "X04fkZT6/iyj2HYauE2yOE+b+h1IYHkm4vP9qdCa6HCPSXrW5b0KDtst842/6+Ok\n"+
                                        "fcvHlXHo2qN8xcL4dJIEG4aspCJTQLas/kx2z/uUMsA1n3Y/buWQbqCmJqK4LL7R\n"+
                                        "K4X9p2jIugErsWx0Hbhzlefut8cl8ABMALJ+tguLHPPAUJ4lueAI3jZm/zel0btU\n"+
                                        "ZCzJJ7VLkn5l/9Mt4blOvH+kQSGQQXemOR/qnuOf0GZvBeyqdn6/axag67XH/JJU\n"+
                                        "LysRJyU3eExRarDzzFhdFPFqSBX/wge2sY0PjlxQRrM9vwGYT7JZVEc+NHt4bVaT\n"+
                                        "LnPqZih4zR0Uv6CPLy64Lo7yFIrM6bV8+2ydDKXhlg==\n"+
                                        "-----END CERTIFICATE-----";

    /**
     * Fourth embedded PEM certificate. It becomes roots[3] and is stored under alias "root4".
     */
    private static final String root3= "-----BEGIN CERTIFICATE-----\n"+
                                        "MIIGTTCCBDWgAwIBAgIIdB1YSnL8BrwwDQYJKoZIhvcNAQELBQAwazELMAkGA1UE\n"+
                                        "BhMCSVQxDjAMBgNVBAcMBU1pbGFuMSMwIQYDVQQKDBpBY3RhbGlzIFMucC5BLi8w\n"+
                                        "MzM1ODUyMDk2NzEnMCUGA1UEAwweQWN0YWxpcyBBdXRoZW50aWNhdGlvbiBSb290\n"+
                                        "IENBMB4XDTE0MDIxMzE1MDIyM1oXDTI0MDIxMzE1MDIyM1owezELMAkGA1UEBhMC\n"+
                                        "SVQxDzANBgNVBAgMBk1pbGFubzEPMA0GA1UEBwwGTWlsYW5vMSMwIQYDVQQKDBpB\n"+
                                        "Y3RhbGlzIFMucC5BLi8wMzM1ODUyMDk2NzElMCMGA1UEAwwcQWN0YWxpcyBBdXRo\n"+
                                        "ZW50aWNhdGlvbiBDQSBHMzCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB\n"+
                                        "AMzhDjmhNDym6ze3PegbIKmiavXpAjgVCZ344k1DOtdSCV6k3h3rqfHqFn3mrayA\n"+
                                        "btmJ0NeC886WxUUsJwHJ3bOnNBQZIHxLV+1RVD/6TQqb6/bPJu4rDwEfhbJSmErc\n"+
                                        "29wUJWqxXMhSAWTHi3Pq0vrkx59e5KTEyfB2kHo6InlR72sCCRdtCL9aDuDm8nYK\n"+
                                        "pTSAJr36ultwME5NyCNSyN2JIK0wYbEi7MVNbp5KN9MusTp3cOMDoVBreYulmnEu\n"+
                                        "TNazmoAv0K8oLS7iX7c9x+zGjUUAucFEuSlRn3sL6hFAiKjy4PDClvnyqQHBBdZr\n"+
                                        "/3JOxAcgXv7aZ4/STeXeDXsCAwEAAaOCAeMwggHfMEEGCCsGAQUFBwEBBDUwMzAx\n"+
                                        "BggrBgEFBQcwAYYlaHR0cDovL3BvcnRhbC5hY3RhbGlzLml0L1ZBL0FVVEgtUk9P\n"+
                                        "VDAdBgNVHQ4EFgQUqqr9yowdTfEug+EG/PqO6g4jrj0wDwYDVR0TAQH/BAUwAwEB\n"+
                                        "/zAfBgNVHSMEGDAWgBRS2Ig6yJ94Zu2J83s4cJTJAgI20DBUBgNVHSAETTBLMEkG\n"+
                                        "BFUdIAAwQTA/BggrBgEFBQcCARYzaHR0cHM6Ly9wb3J0YWwuYWN0YWxpcy5pdC9S\n"+
                                        "ZXBvc2l0b3J5L1BvbGljeS9TU0wvQ1BTMIHiBgNVHR8EgdowgdcwgZSggZGggY6G\n"+
                                        "gYtsZGFwOi8vbGRhcC5hY3RhbGlzLml0L2NuJTNkQWN0YWxpcyUyMEF1dGhlbnRp\n"+
                                        "Y2F0aW9uJTIwUm9vdCUyMENBLG8lM2RBY3RhbGlzJTIwUy5wLkEuJTJmMDMzNTg1\n"+
                                        "MjA5NjcsYyUzZElUP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q7YmluYXJ5MD6g\n"+
                                        "PKA6hjhodHRwOi8vcG9ydGFsLmFjdGFsaXMuaXQvUmVwb3NpdG9yeS9BVVRILVJP\n"+
                                        "T1QvZ2V0TGFzdENSTDAOBgNVHQ8BAf8EBAMCAQYwDQYJKoZIhvcNAQELBQADggIB\n"+
                                        "ABP93l+9QBgzHF0Clf3gMAelGqwXT25DwZVFIkBw6YyqOPcaqzw1XKHJJEMQ8xOp\n"+
                                        "8uuiPLP/ObxEXBBvH7ofNW7nRUIzGsuLPhzdfJhdzilCVAvz4WRsX44nWOQS4Qu0\n"+
                                        "npo7dbq/KxFUCUO9yNEJp6YxNloy8XFIlazkHFTKGJqoUpsGoc7B9YmPchhE2FPb\n"+
                                        "OZiOCg4Y2Qp43UJfnENgZ3gJFh16juQE1uS8Q/JJI7ZzJfJ/W0uQoDnCprOPUpLF\n"+
                                        "G03e0asFxwQqhL84Jvf7rJZaWvwydHP4hH47nzpHWEGXwfJLXXoO7LHgqVB7K9Ar\n"+
                                        "Zf3pY0S/3Fs+AN/PrEY3Z3rb7ypQLRiot1oJLl8matiGEF4aFL5DDkr9wfRAZ8S8\n"+
                                        "WT69vN68ENGgEwyeZSlQxn+4g6quHRav0fmF2fGnLaq7tteSPVocT7XaMEpkHqNs\n"+
                                        "x1q/PJbr39s/1QVZtS9CrdoCr0QAnBaX//PPB6ansSLFcvEqM9QcV9xQZex88ToX\n"+
                                        "nk3TcHtA0ezWJlCkg626MhdQZrhHbkauHfIGSOmCkn3zHp0BZQ6Vo7UOdRMT7QS7\n"+
                                        "y7AkET9Qmapwh2CFUdCJSXklVRd+06XhhOB37NQU0pGJQJ3xjEPrILZ8kLhW3Tyq\n"+
                                        "Iv30LW7MXZ4yQn/JHEZbuiOOb4R45hsPZxe6gOq/e+sf\n"+
                                        "-----END CERTIFICATE-----";



    /**
     * Filled only by initDefault, so it stays null when the custom file path succeeds. getTSRS
     * does not read it; only the default-store setup uses it.
     */
    private static X509Certificate[] roots = null;
  

  
 
    
    static{
        // Declared outside the try so the finally block can close it. It is assigned only on the
        // custom-file path, once the file is known to exist.
        FileInputStream is = null;
        try {
            // The property is read a single time, during class initialization. Setting it later
            // has no effect on the already built store.
            String rsts = System.getProperty("esecurity.rsts");
            // An empty value is treated exactly like an absent one. Both lead to the embedded
            // default certificates.
            if(rsts!=null && !rsts.equals("")){
                File file = new File(rsts);
                // A path that does not exist falls back to the defaults rather than failing. A
                // path that exists but is a directory passes this check, then fails when the
                // stream is opened, and ends in the catch block.
                if(file.exists()){
                    // The store type is fixed as JKS. A file in any other format fails inside
                    // load, and the error is only logged.
                    trustStoreRs = KeyStore.getInstance("JKS");
                    
                        is = new FileInputStream(file);
                        
                        // The file must be protected by this exact password. With a JKS store, a
                        // different password makes load throw, leaving trustStoreRs as an instance
                        // that was never loaded.
                        trustStoreRs.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());
                        // Reached only when load returned normally, so this message confirms the
                        // file store is in use.
                        logger.debug("Caricato root file custom");
                }else{
                    // Fallback branch: the defaults are built exactly as when the property is
                    // unset, and only the debug message tells the two cases apart.
                    logger.debug("File delle root specificato non esiste caricamento default.");
                    initDefault();

                }
                // Logged for both the existing-file and missing-file branches, after the store has
                // been set up. It is skipped if either branch throws.
                logger.debug("File :"+rsts);
            }else{
                
                initDefault();
            }
             
        } catch (Exception ex) {
            // Exceptions from either path end here with a null message. Callers are not told of
            // the failure and must cope with the field states described on trustStoreRs.
            logger.error(null,ex);
           
        }finally{
            // The stream is null on the default path and when opening the file threw, so only a
            // stream that was actually opened gets closed.
            if(is!=null){
                try {
                    is.close();
                } catch (IOException ex) {
                    // A failure to close is reported through java.util.logging rather than the
                    // slf4j logger, and the store already loaded stays in place.
                    Logger.getLogger(ArubaTrustStore.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
    }
    
    /**
     * Parses the four PEM constants with an X.509 CertificateFactory and stores them in roots in
     * declaration order. It then creates an empty JKS store and adds each certificate as a
     * trusted-certificate entry. Its checked exceptions propagate to the static initializer's
     * catch. If parsing fails, trustStoreRs is not touched by this method and keeps whatever value
     * it had before.
     */
    private static void initDefault() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException{
            // A single factory instance serves all four parses.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // A fresh array of exactly four slots, one per embedded constant. Adding a certificate
            // means growing this size together with the parse, assignment and alias steps below.
            roots = new X509Certificate[4];

            // getBytes uses the platform default charset. The PEM text is plain ASCII, so any
            // ASCII-compatible default yields the same bytes.
            ByteArrayInputStream in = new ByteArrayInputStream(root.getBytes());
            ByteArrayInputStream in1 = new ByteArrayInputStream(root1.getBytes());
            ByteArrayInputStream in2 = new ByteArrayInputStream(root2.getBytes());
            ByteArrayInputStream in3 = new ByteArrayInputStream(root3.getBytes());
            // Each stream holds a single PEM block, and generateCertificate returns the
            // certificate decoded from it. The cast holds because the factory was created for the
            // X.509 type.
            X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
            X509Certificate cert1 = (X509Certificate)cf.generateCertificate(in1);
            X509Certificate cert2 = (X509Certificate)cf.generateCertificate(in2);
            X509Certificate cert3 = (X509Certificate)cf.generateCertificate(in3);

            // All four parses finish before any slot is filled. A parse failure therefore leaves
            // every slot of the new array null and stops before the store is replaced.
            roots[0] = cert;
            roots[1] = cert1;
            roots[2] = cert2;
            roots[3] = cert3;

            // The store is created only after every certificate has parsed successfully.
            trustStoreRs = KeyStore.getInstance("JKS");
            // Passing null initializes an empty store with no password. Without this call,
            // setCertificateEntry would throw KeyStoreException because the store would be
            // uninitialized.
            trustStoreRs.load(null);
            // Alias numbers start at 1 while array indexes start at 0. So constant root maps to
            // roots[0] and alias "root1", and constant root3 maps to roots[3] and alias "root4".
            // Each alias is distinct, so no entry overwrites another.
            trustStoreRs.setCertificateEntry("root1", roots[0]);
            trustStoreRs.setCertificateEntry("root2", roots[1]);
            trustStoreRs.setCertificateEntry("root3", roots[2]);
            trustStoreRs.setCertificateEntry("root4", roots[3]); 
        
    }
    
    /**
     * Returns the one shared instance, so every caller sees the same object and any entry one
     * caller adds or removes is seen by all. The result may be null, or a store that was never
     * loaded, when initialization threw, so callers should check before using it.
     */
    public static KeyStore getTSRS(){
        return trustStoreRs;
    }

}
