/*
 * Authenticates a request that a front-end proxy forwards with a Basic Authorization header and an
 * identity header, then turns that identity into a PDPrincipal. getPrincipal first runs
 * validateEstablishedTrust, which checks the header's password for the configured login ID either
 * against a cached copy or, when no valid cache exists, by a PD login that then fills the cache.
 * The identity comes from the header named by idType, read as a user name for "iv-user" or as raw
 * credential bytes for "iv-creds". PDAuthorizationContext objects are cached per config URL, and
 * the password cache and its lock are static, so every instance shares them. setConfigURL,
 * setIDType and setLoginID must be called before getPrincipal.
 */
package com.ibm.security.websso.common;

import com.tivoli.pd.as.util.MaskString;
import com.tivoli.pd.as.util.RWLock;
import com.tivoli.pd.jazn.PDAuthorizationContext;
import com.tivoli.pd.jazn.PDPrincipal;
import com.tivoli.pd.jutil.PDAttrValue;
import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import sun.misc.BASE64Decoder;

/**
 * Runtime authentication class. 
 * It is called to authenticate to Web SEAL when others have made a user claim and confirmation
 *
 */
public class RuntimeAuth {
    private Logger _logger = Logger.getLogger(RuntimeAuth.class.getName());
    private static final String CLASSNAME = "RuntimeAuth";

    /**
     * Shared by all instances and keyed by config URL, so instances using the same URL reuse one
     * context; Hashtable does not accept a null key, so configURL must be set.
     */
    private static Hashtable<String, PDAuthorizationContext> savedContextState = new Hashtable<String, PDAuthorizationContext>();

    protected String configURL = null;

    private long _ssoPwdExpiryTime = 600000;//default is 10 minutes, time is in milliseconds.

    /**
     * Static cache of the last accepted trust password, shared by every instance whatever its
     * login ID or config URL; its validPassword result decides whether a fresh PD login is needed.
     */
    private static MaskString _trustPasswd;

    /**
     * Guards writes to _trustPasswd in setSSOPassword.
     */
    private static RWLock _trustPasswdLock = new RWLock();

    private String idType = null;

    Locale locale;

    /**
     * Name that the Basic Auth password is checked against; the user name sent in the header
     * itself is not used.
     */
    protected String WebSealLoginID = null;

    public RuntimeAuth() {
        //noarg contructor. this class can be set up with set methods.
    }

    /**
     * Validates the trust established by the request's basic auth header and
     * builds a PDPrincipal from the configured identity header.
     * 
     * @param request the incoming HttpServletRequest
     * @return the PDPrincipal for the identity in the request
     * @throws Exception if trust cannot be established or the principal cannot be built
     */
    public PDPrincipal getPrincipal(HttpServletRequest request) throws Exception {
        _logger.fine(CLASSNAME + ".getPrincipal(HttpServletRequest): Entry");
        // Trust is checked before the identity header is read, so a bad Authorization header fails
        // the call even when the identity is valid.
        validateEstablishedTrust(request);
        PDPrincipal prin = null;
        String userName = null;

        String idValue = null;
        // idType must be set first because it is dereferenced here; "iv-creds" is read through
        // SimpleAuth.extractCredsString rather than a single header.
        if (idType.compareTo("iv-creds") == 0) {
            idValue = SimpleAuth.extractCredsString(request);
        } else {
            idValue = request.getHeader(idType);
        }

        if (idValue != null && idValue.length() > 0) {

            try {
                // Only "iv-user" and "iv-creds" build a principal; any other idType leaves prin
                // null, so the getName call below throws and is reported as an extraction failure.
                if (idType.compareTo("iv-user") == 0)
                    prin = createPDPrincipal(idValue);
                if (idType.compareTo("iv-creds") == 0)
                    prin = createPDPrincipal(idValue.getBytes());
            } catch (PDException pdex) {
                _logger.finest(CLASSNAME + ".getPrincipal(Request): Exception encountered while constructing PDPrincipal: "
                        + pdex.toString());
                _logger.finest(CLASSNAME + ".getPrincipal(Request): Exit");
                throw new Exception("Exception encountered while constructing PDPrincipal: " + pdex.toString());
            }

            // The name is read to confirm that the principal yields one; it is only logged and not
            // returned.
            try {
                userName = prin.getName();
                _logger.finest("userName = " + userName);
            } catch (Exception e) {
                _logger.finest(CLASSNAME + ".getPrincipal(Request) Exception encountered while extracting username from PDPrincipal: "
                        + e.toString());
                _logger.finest(CLASSNAME + ".getPrincipal(Request): Exit");
                throw new Exception("Exception encountered while extracting username from PDPrincipal: " + e.toString());
            }

            _logger.fine(CLASSNAME + ".getPrincipal(HttpServletRequest): Exit");
            return prin;
        }

        // Reached when the identity value is null or empty; both cases give the same message.
        _logger.finest(CLASSNAME + ".getPrincipal(Request): The header " + idType + " in the HttpServletRequest was null.");
        _logger.finest(CLASSNAME + ".getPrincipal(Request): Exit");
        throw new Exception("The header " + idType + " in the HttpServletRequest was null.");
    }

    private PDPrincipal createPDPrincipal(byte[] raw) throws PDException, Exception {
        _logger.fine(CLASSNAME + ".createPDPrincipal(byte[]): Entry");
        PDPrincipal prin = new PDPrincipal(getPDContext(), raw);
        _logger.fine(CLASSNAME + ".createPDPrincipal(byte[]): Exit");
        return prin;
    }

    // Returns the PDAuthorizationContext for the configured config URL
    // from the static hashtable of PDAuthorizationContexts. If none is
    // cached yet, a new PDAuthorizationContext object is created and
    // put into the static hashtable.
    private PDAuthorizationContext getPDContext() throws Exception {
        _logger.fine(CLASSNAME + ".getPDContext(): Entry");
        // Fetch cached PDAuthorizationContext, if it exists.
        PDAuthorizationContext ctx = savedContextState.get(getConfigURL());

        // The lookup above happens without a lock; only creation and insertion run under the
        // table's monitor.
        if (ctx == null) { // If the context hasn't been set yet, then
                           // attempt to create it.
            synchronized (savedContextState) {
                try {
                    // A failure is logged, its stack trace printed, and it is rethrown as a plain
                    // Exception, so nothing is cached and the next call tries again.
                    ctx = createPDContext(getConfigURL());
                    savedContextState.put(getConfigURL(), ctx);
                } catch (Exception e) {
                    _logger.finest(CLASSNAME + ".getPDContext(). Error encountered while creating PDAuthorizationContext:"
                            + getConfigURL());
                    e.printStackTrace();
                    throw new Exception("The Authorization context could not be created " + e.toString());
                }
            }
        }
        _logger.fine(CLASSNAME + ".getPDContext(): Exit");
        return ctx;
    }

    private PDAuthorizationContext createPDContext(String configURL) throws PDException, MalformedURLException {
        _logger.fine(CLASSNAME + ".createPDContext(String configURL): Entry.  configURL=" + configURL);
        PDAuthorizationContext context = null;
        URL url = null;
        try {
            url = new URL(configURL);
            _logger.fine(CLASSNAME + ".createPDContext(String configURL): Entry.  url= " + url);
        } catch (MalformedURLException ex) {
            configURL = "file:///" + configURL;
            _logger.fine(CLASSNAME + ".createPDContext(String configURL): Entry.  configURL= " + configURL);
            url = new URL(configURL);
        }
        // Errors from context creation, including linkage errors such as NoClassDefFoundError, are
        // wrapped in PDException, so callers only have to handle PDException here.
        try {

            context = new PDAuthorizationContext(url);
        } catch (NoClassDefFoundError e) {
            _logger.fine("CLASSNAME::ncfe:: .:: " + e.toString());
            throw new PDException(e.toString());
        } catch (ClassCastException e) {
            _logger.fine("CLASSNAME::cce:: .:: " + e.toString());
            throw new PDException(e.toString());
        } catch (PDException e) {
            if (e.getCause() instanceof ClassCastException)
                _logger.fine("NoClassDefFoundError.! " + e.toString());
            if (e.getCause() instanceof NullPointerException)
                _logger.fine("NullPointerException.! " + e.toString());
            if (e.getCause() instanceof NoClassDefFoundError)
                _logger.fine("Nested::NoClassDefFoundError.! " + e.getCause());
            // A PDException from the constructor is rethrown unchanged after its cause is logged.
            throw e;
        } catch (Throwable t) {
            _logger.fine("RuntimeAuth.! " + t.toString());
            throw new PDException(t.toString());
        }

        _logger.fine(CLASSNAME + ".createPDContext(String configURL): Exit");
        return context;
    }

    private PDPrincipal createPDPrincipal(String userName) throws PDException, Exception {
        _logger.fine(CLASSNAME + ".createPDPrincipal(String): Entry");

        PDPrincipal prin = new PDPrincipal(getPDContext(), userName);

        _logger.fine(CLASSNAME + ".createPDPrincipal(String): Exit");
        return prin;
    }

    /**
     * Returns the entitled groups for this user.
     * 
     * @param prin the principal whose groups are read
     * @return the group names, or null if the credential carries no group attribute
     * @throws Exception if the authorization context cannot be created
     */
    public ArrayList<String> getGroupsFromPDPrincipal(PDPrincipal prin) throws Exception {
        _logger.fine(CLASSNAME + ".getGroupsFromPDPrincipal(PDPrincipal): Entry");
        PDAttrs attrlist = null;

        try {
            // A PDException reading the attributes yields an empty list below; a failure creating
            // the context is not caught and goes to the caller.
            attrlist = prin.getAttrlist(getPDContext());
        } catch (PDException e) {
            attrlist = null;
            if (_logger.isLoggable(Level.FINE)) {
                _logger.fine(CLASSNAME + ".getGroupsFromPDPrincipal(PDPrincipal): prin.getAttrlist(getPDContext()): " + e);
            }
        }
        ArrayList<String> grouplist = null;
        if (attrlist != null) {
            PDAttrValue pattrv = null;
            // Groups are read from the AZN_CRED_GROUPS attribute, and each value is cast to
            // String.
            Collection clt = attrlist.getValues("AZN_CRED_GROUPS");
            if (clt != null) {
                grouplist = new ArrayList<String>(clt.size());
                String grp = null;
                for (Iterator iterator = clt.iterator(); iterator.hasNext();) {
                    pattrv = (PDAttrValue) iterator.next();
                    grp = (String) pattrv.getValue();
                    _logger.fine(CLASSNAME + ".getGroupsFromPDPrincipal(PDPrincipal): Adding group " + grp);
                    grouplist.add(grp);
                }

            } else {
                _logger.fine(CLASSNAME + ".getGroupsFromPDPrincipal(PDPrincipal): No groups found");
            }
        } else {
            // An empty list here means the attribute lookup failed, while null above means the
            // attributes carried no groups, so callers must handle both.
            grouplist = new ArrayList<String>();
        }
        _logger.fine(CLASSNAME + ".getGroupsFromPDPrincipal(PDPrincipal): Exit");
        return grouplist;
    }

    /**
     * Check to see if the incoming request has established trust.
     * If it has, we will check the incoming basic auth header to make sure
     * that it's user name and password are correct.
     * Throws an exception is something goes wrong, otherwise fails silently if the
     * _userName and password are valid.
     * 
     * @param req The incoming HttpServletRequest
     * @throws Exception
     */
    private void validateEstablishedTrust(HttpServletRequest req) throws Exception {
        _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Entry");

        String authString = req.getHeader("Authorization");
        // The scheme must be exactly "Basic " with one space; substring(6) below relies on that
        // prefix length.
        if (authString == null || !authString.startsWith("Basic ")) {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Authentication method is not Basic Auth in HTTP request.");
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
            throw new Exception("Basic Auth is expected in Trust Association mode.");
        }

        byte[] userPswd = new BASE64Decoder().decodeBuffer(authString.substring(6));
        String userPswdString = new String(userPswd);

        // Exactly one colon is required: "name:pw" gives two parts, while "name:" gives one (split
        // drops trailing empties) and "name:p:w" gives three, and both of those are rejected.
        String usrPass[] = userPswdString.split(":");

        if (usrPass == null || usrPass.length != 2) {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Incorrect basic auth username:password format found.");
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
            throw new Exception("Basic Auth username/password field is formatted incorrectly.");
        }

        // The configured login ID, not the header's user part, is the name being authenticated.
        String _userName = WebSealLoginID;
        if (_userName == null) {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Null loginid username encountered.");
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
            throw new Exception("Basic Authentication failed. Null loginid username.");
        }

        String password = usrPass[1];
        if (password == null) {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Null password encountered.");
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
            throw new Exception("Basic Authentication failed. Null password.");
        }

        boolean attmptJAAS = false;
        String cachePass = null;
        // A new PD login is needed when nothing is cached, when the cached value is no longer
        // valid, or when its clear form is null.
        if (_trustPasswd != null) {
            cachePass = _trustPasswd.getClearString();
            if (_trustPasswd.validPassword() != true || cachePass == null) {
                attmptJAAS = true;
            }
        } else {
            attmptJAAS = true;
        }

        if (attmptJAAS) {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): SSO password not cached. Attempting to authenticate "
                    + _userName);
            try {
                // Creating a PDPrincipal with a password authenticates through the PD library; any
                // PDException means the password was wrong or the login could not be made.
                new PDPrincipal(getPDContext(), _userName, password.toCharArray());
            } catch (PDException e) {
                _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Authentication failed: " + e.toString());
                _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
                e.printStackTrace();
                throw (new Exception("Basic Authentication failed."));
            }
            /*
             * Cache the SSO password
             */
            setSSOPassword(password.toCharArray());
        } else {
            _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): SSO password is cached. Attempting to authenticate "
                    + _userName);
            // With a valid cache, the header password must equal the cached one exactly; a
            // mismatch fails without a PD login.
            if (password == null || password.equals(cachePass) == false) {
                _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): SSO password cached. Authentication failed.");
                _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
                throw (new Exception("Basic Authentication failed."));
            }
        }
        _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Authentication succeeded.");
        _logger.fine(CLASSNAME + ".validateEstablishedTrust(HttpServletRequest): Exit");
    }

    public String getConfigURL() {
        return this.configURL;
    }

    public void setConfigURL(String url) {
        this.configURL = url;
    }

    public String getIDType() {
        return this.idType;
    }

    public void setIDType(String idT) {
        this.idType = idT;
    }

    public String getLoginID() {
        return this.WebSealLoginID;
    }

    public void setLoginID(String loginID) {
        this.WebSealLoginID = loginID;
    }

    public String getSSOPwdExpiry() {
        return Long.toString(_ssoPwdExpiryTime);
    }

    public void setSSOPwdExpiry(String sExpiry) {
        long lExpiry = Long.parseLong(sExpiry);
        // The setting is in seconds and stored in milliseconds, e.g. "600" gives 600000, the
        // default; a non-numeric value throws NumberFormatException.
        _ssoPwdExpiryTime = lExpiry * 1000;
    }

    public String getSSOPassword() {

        return _trustPasswd.getClearString();
    }

    private void setSSOPassword(char[] newPass) {

        _logger.fine(CLASSNAME + ".setSSOPassword(char[]): Entry");
        // If the writer lock is not granted, nothing is cached and no retry is made, so the next
        // request does a PD login again.
        if (_trustPasswdLock.getWriterLock()) {
            // The expiry time is passed only when the cache is first created; later calls replace
            // the stored password but keep the original expiry.
            if (_trustPasswd == null) {
                _logger.fine(CLASSNAME + ".setSSOPassword(char[] newPasswd): Creating new cache");
                _trustPasswd = new MaskString(newPass, _ssoPwdExpiryTime);
            } else {
                _trustPasswd.setMaskedString(new String(newPass));
            }
            _trustPasswdLock.releaseLock();
            String msg;
            if (_ssoPwdExpiryTime > 0L)
                msg = "Expiry of cached WebSEAL SSO password set: " + _ssoPwdExpiryTime;
            else
                msg = "Cached WebSEAL SSO password does not expire";
            _logger.fine(CLASSNAME + ".setSSOPassword(char[] newPasswd): " + msg);
        }

        _logger.fine(CLASSNAME + ".setSSOPassword(char[]): Exit");
    }

}
