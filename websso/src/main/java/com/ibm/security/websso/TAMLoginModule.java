package com.ibm.security.websso;

import com.ibm.security.websso.common.HeaderValidator;
import com.ibm.security.websso.common.RuntimeAuth;
import com.ibm.security.websso.common.SimpleAuth;
import com.tivoli.pd.jazn.PDPrincipal;
import com.tivoli.pd.jutil.PDException;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;
import javax.servlet.http.HttpServletRequest;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.IdentityLoginModule;

public class TAMLoginModule extends IdentityLoginModule {

    /**
     * The JACC PolicyContext key under which the container exposes the current HttpServletRequest.
     */
    public static final String WEB_REQUEST_KEY = "javax.servlet.http.HttpServletRequest";

	private Logger _logger = Logger.getLogger(TAMLoginModule.class.getName());
	private static final String CLASSNAME = "TAMLoginModule";
	
	private String buildRolesFrom = null; // Where to get the list of roles from

	private Principal authPrin;
	
	private HeaderValidator headerValidator = new HeaderValidator();
	private RuntimeAuth runtimeAuth = new RuntimeAuth(); 

	private static final String PDCONFIG = "pdconfig";
	private static final String CHECKVIAHEADER = "checkViaHeader";
	private static final String SSOPWDEXPIRY = "ssoPwdExpiry";
	private static final String VIADEPTH = "viaDepth";
	private static final String IDTYPE = "idType";
	private static final String REQHDRLIST = "reqHdrList";
	private static final String BUILDROLESFROM="buildRolesFrom";
	private static final String LOGINID = "loginID";
	private static final String HOSTNAMES = "hostnames";
	private static final String PORTS = "ports";
	private static final String IGNOREPROXY = "ignoreProxy";

	/**
	 * The complete set of option names this module reads in initialize.
	 */
	private static final String[] ALL_VALID_OPTIONS = { PDCONFIG, CHECKVIAHEADER, SSOPWDEXPIRY, VIADEPTH, IDTYPE, REQHDRLIST, BUILDROLESFROM, LOGINID, HOSTNAMES, PORTS, IGNOREPROXY };

	/**
	 * Initialize this LoginModule.  Set the options specific to a
	 * TAM authentication
	 *
	 * @param subject the Subject to be authenticated.
	 *          <p/>
	 * @param handler the CallbackHandler to fill in PasswordCredential credentials
	 *		    <p/>
	 * @param sharedState a map shared between all configured LoginModules
	 *     <p/>
	 * @param options the parameters specified in the login configuration for this particular
	 *    TAMLoginModule.
	 */
	@Override
	public void initialize(Subject subject, final CallbackHandler handler, final Map<String, ?> sharedState, final Map<String, ?> options) {
	       
		// Register these option names before super.initialize, so the base class accepts them when
		// it checks the configured options.
		addValidOptions(ALL_VALID_OPTIONS);
        
        // Interface described in org.jboss.security.auth.spi.IdentityLoginModule
        super.initialize(subject, handler, sharedState, options);
               _logger.fine(CLASSNAME + ".initialize(Subject, CallbackHandler, Map<String,?>, Map<String,?>): Entry");
        
		if(options.containsKey(HOSTNAMES))
			this.headerValidator.setHostnames((String) options.get(HOSTNAMES));
		if(options.containsKey(PORTS))
			this.headerValidator.setPorts((String) options.get(PORTS));
		if(options.containsKey(IGNOREPROXY))
			this.headerValidator.setIgnoreProxy((String) options.get(IGNOREPROXY));
		if(options.containsKey(CHECKVIAHEADER))
			this.headerValidator.setCheckViaHeader((String) options.get(CHECKVIAHEADER));
		if(options.containsKey(IDTYPE)){
			this.runtimeAuth.setIDType((String) options.get(IDTYPE));
			this.headerValidator.setIdType((String) options.get(IDTYPE));
		}
		if(options.containsKey(REQHDRLIST))
			this.headerValidator.setReqHdrList((String) options.get(REQHDRLIST));
		if(options.containsKey(VIADEPTH))
			this.headerValidator.setViaDepth((String) options.get(VIADEPTH));
        if(options.containsKey(LOGINID))
			this.runtimeAuth.setLoginID((String) options.get(LOGINID));
		if(options.containsKey(PDCONFIG))
			this.runtimeAuth.setConfigURL((String) options.get(PDCONFIG));
		if(options.containsKey(SSOPWDEXPIRY)) {
			this.runtimeAuth.setSSOPwdExpiry((String) options.get(SSOPWDEXPIRY));
        	_logger.fine("TAMLoginModuleSSOPwdExipry is set to " + options.get(SSOPWDEXPIRY));
		} else {
        	_logger.fine("TAMLoginModuleSSO value not available, hence setting it to 600");
			// With no ssoPwdExpiry option, 600 is used, so the header path and its required
			// parameters apply by default.
			this.runtimeAuth.setSSOPwdExpiry("600");
		}
		if(options.containsKey(BUILDROLESFROM))
			setBuildRolesFrom((String) options.get(BUILDROLESFROM));
		// Authenticate up front: from the request headers, or from the creds when ssoPwdExpiry is -1
		if (!this.runtimeAuth.getSSOPwdExpiry().contains("-1")) {
			// Failures here are only logged. authPrin then stays null, and login() rejects the
			// attempt unless a prior module's identity is reused.
			try {
				HttpServletRequest request = this.getHttpServletRequest();
		        checkTAMAuthenticated(request);
	        } catch (Exception e) {
	        	_logger.fine(CLASSNAME + ": Exception occured checking authentication from Servlet request." + e);
	        }
		} else { // Do not perform check.
			try {
				HttpServletRequest request = this.getHttpServletRequest();
				if (this.authPrin == null) {
					this.authPrin = new SimplePrincipal(SimpleAuth.getNameFromCreds(request));
					_logger.fine(CLASSNAME + ".getRoleSets(): Setting authenticated principal to '" + this.authPrin.getName() + "'");
				}
	        } catch (Exception e) {
	        	_logger.fine(CLASSNAME + ": Exception occured extracting PDPrincipal from Servlet request. " + e);
	        }
		}

		_logger.fine(CLASSNAME + " .initialize(Subject, CallbackHandler, Map<String,?>, Map<String,?>): Exit");
	}

	/**
	 * Get the roles from the authenticated principal.
	 *
	 * @see #getIdentity()
	 * @return An array holding the single "Roles" Group.
	 */
    @Override
	protected Group[] getRoleSets() throws LoginException {
        _logger.fine(CLASSNAME + ".getRoleSets(): Entry");

		// This is outside the try, so a missing-parameter LoginException reaches the caller with
		// its own message rather than wrapped.
		checkConfig(); //only does checks if validating via headers
		Group[] roleSets = null;
		List<String> roles = null;
		try {
			//If no expiry time is set.
			if (this.runtimeAuth.getSSOPwdExpiry().contains("-1")) {
				_logger.finest(CLASSNAME + ".getRoleSets(): Trying to get roles from creds");
				if (this.authPrin == null) {
					this.authPrin = new SimplePrincipal(SimpleAuth.getNameFromCreds(getHttpServletRequest()));
					_logger.fine(CLASSNAME + ".getRoleSets(): Setting authenticated principal to '" + this.authPrin.getName() + "'");
				} else {
					_logger.fine(CLASSNAME + ".getRoleSets(): Found existing authenticated principal '" + this.authPrin.getName() + "'");
				}

				try {
					roles = SimpleAuth.getRolesFromCreds(this.getHttpServletRequest());
					_logger.finest(CLASSNAME + ".getRoleSets(): Received the roles information from Creds");
				} catch (NullPointerException npe) {
					roles = new ArrayList<String>();
					_logger.finest(CLASSNAME + ".getRoleSets(): No roles!  NPE getting the roles from Creds.  Returning empty list");
				} catch (PDException pde) {
					roles = new ArrayList<String>();
					_logger.finest(CLASSNAME + ".getRoleSets(): PDException getting the roles from Creds.  Returning empty list.\n" + pde.getStackTrace());
				}

			} else { // Get the roles directly from the Servlet Request
				_logger.finest(CLASSNAME + ".getRoleSets(): Trying to get roles from Servlet Request");

				// This is null when header validation fails or no PDPrincipal is found. roles then
				// stays null and the Roles group is left empty.
				PDPrincipal principal = this.checkTAMAuthenticated(this.getHttpServletRequest());
				if( principal != null )
					roles = this.populateRolesList(principal);
			}
			
			// The result always holds exactly one group named "Roles", which may have no members.
			SimpleGroup rolesGroup = new SimpleGroup("Roles");
			List<Group> groups = new ArrayList<Group>();
			groups.add(rolesGroup);

			Iterator<String> iter;
			if( roles != null ) {
				for( iter = roles.iterator(); iter.hasNext(); ) {
					String role = iter.next();
					rolesGroup.addMember(new SimplePrincipal(role));
				}
			}
			roleSets = new Group[ groups.size() ];
			groups.toArray(roleSets);
		} catch (Exception e) {
        	// Every failure while building roles, checked or not, surfaces as a LoginException.
        	throw new LoginException("Exception occured extracting PDPrincipal from Servlet request. " + e);
        }
        _logger.fine(CLASSNAME + ".getRoleSets(): Exit");
		return roleSets;
	}
	/**
	 * Checks the TAM authentication of the request.
	 *
	 * @return the SSO password
	 */
	protected String getUsersPassword() throws LoginException {
        _logger.fine(CLASSNAME + ".getUsersPassword(): Entry");
        try {
			checkConfig();
			this.checkTAMAuthenticated(this.getHttpServletRequest());
        } catch (Exception e) {
        	throw new LoginException("Exception occured extracting PDPrincipal from Servlet request. " + e);
        }
        // The SSO password is read only after the request has passed the authentication check
        // above. A failed check throws before this line.
        return this.runtimeAuth.getSSOPassword();
	}
	
	/**
	 * Optionally check the required parameters for the Valve are present.
	 * The check is only done when ssoPwdExpiry is not -1.
	 */
	private void checkConfig() throws LoginException{
		_logger.finest(CLASSNAME + ".checkConfig(): Enter");
		if (!this.runtimeAuth.getSSOPwdExpiry().contains("-1")) {
			_logger.finest(CLASSNAME + ".checkConfig(): ssoPwdExpiry is NOT set to -1");
			// On the header path, idType, loginID and pdconfig are all required. getIDElements()
			// stands in for idType here.
			if( this.headerValidator.getIDElements() == null || this.runtimeAuth.getLoginID() == null || this.runtimeAuth.getConfigURL() == null ) {
				String errorMsg = "The TAMLoginModule is missing required parameters.  Ensure the "
						+ "Valve has been specified with all the require parameters. Current params: "
						+ "idType = "+ this.runtimeAuth.getIDType()+"; loginID = "+this.runtimeAuth.getLoginID()+"; pdconfig = "+this.runtimeAuth.getConfigURL()+". "
						+ "The Valve cannot start.";
				_logger.finest(CLASSNAME + ".checkConfig(): Error. " + errorMsg);
				throw new LoginException(errorMsg);
			}
		}
		_logger.finest(CLASSNAME + ".checkConfig(): Exit");
	}
	

	// Make sure the request is valid, and if so, get
	//    the PDPrincipal for the user and return it.
	private PDPrincipal checkTAMAuthenticated(HttpServletRequest request) throws Exception{
		_logger.fine(CLASSNAME + ".checkTAMAuthenticated(Request): Entry. Request = " + request);
        // Once the principal is authenticated it doesnt have to be authenticated again
        if( this.authPrin != null ){
            _logger.fine(CLASSNAME + ".checkTAMAuthenticated(Request): Found existing authenticated principal '" + this.authPrin.getName() + "'");
        	return (PDPrincipal) this.authPrin;
        }
        
		// Make sure the request is valid based on the HeaderValidator settings
		if( ! this.headerValidator.isValidRequest(request) )
			return null;
		
		// Get the PDPrincipal object from the headers
		PDPrincipal principal = this.runtimeAuth.getPrincipal(request);
		// A null principal is not cached, so a later call tries the request again.
		if( principal != null ) {
	        _logger.fine(CLASSNAME + ".checkTAMAuthenticated(Request): Setting authenticated principal to '" + principal.getName() + "'");
			this.authPrin = principal;
		}
        
        return principal;

	}

	/**
	 * Build the string list of roles for this request, either from the
	 * PDPrincipal's groups or from a JACC policy, depending on buildRolesFrom.
	 */
    private List<String> populateRolesList(PDPrincipal principal) throws Exception{
        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Entry");
		List<String> roles = null;
		// A null buildRolesFrom yields an empty list (set below). An unrecognised value yields
		// null, which getRoleSets also treats as no roles.
		if( this.buildRolesFrom == null )
	        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Not building Role List.  Authorization will be delegated to JACC.");
		else if ( this.buildRolesFrom.equalsIgnoreCase("PDPrincipal") ) {
	        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Building Role List from PDPrincipal.");
			roles=this.runtimeAuth.getGroupsFromPDPrincipal(principal);
		} else if (this.buildRolesFrom.equalsIgnoreCase("JACC") ) {
	        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Building Role List from JACC.");
			roles=this.getRolesFromJACC(principal);
		} else
	        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Not building Role List - Unknown option.");

		if( this.buildRolesFrom == null )
			roles = new ArrayList<String>();

        _logger.fine(CLASSNAME + ".populateRolesList(PDPrincipal): Exit");

		return roles;
	}


	
	/** Makes the JACC call to get the roles from the enterprise policy.
	 * Returns an empty list if the call fails.
	 */
	private List<String> getRolesFromJACC(PDPrincipal principal) throws Exception{
        _logger.fine(CLASSNAME + ".getRolesFromJACC(PDPrincipal): Entry");

        List<String> JAASroles = null;
        try {
        	// Any failure of the JACC lookup is logged and turned into an empty list, so this
        	// method never returns null.
        	JAASroles = TAMJACCJBossPolicy.GetRoles(principal);
        } catch (Exception e){
        	_logger.fine(CLASSNAME + ".getRolesFromJACC(): error " + e);
        }
        if (JAASroles == null)
        	JAASroles = new ArrayList<String>();

        _logger.fine(CLASSNAME + ".getRolesFromJACC(PDPrincipal): Exit");
        return JAASroles;
    }

	// setter and getter methods
		
	public String getBuildRolesFrom(){
        return this.buildRolesFrom;
	}
	public void setBuildRolesFrom(String value){
		this.buildRolesFrom = value;
	}

	private HttpServletRequest getHttpServletRequest(){
        _logger.finest(CLASSNAME + ".getHttpServletRequest(): Entry");
	    HttpServletRequest request = null;

	      try {
	        this._logger.finest("TamLoginModule.getHttpServletRequest(): " + "Trying to get the httpRequest details.");
	        // The standard JACC key returns the servlet request bound to the current thread. On
	        // PolicyContextException the caller receives null.
	        request = (HttpServletRequest) PolicyContext.getContext(WEB_REQUEST_KEY);
	        this._logger.finest("TamLoginModule.getHttpServletRequest(): " + "received httpRequest details. " + request.toString());
	      } catch (PolicyContextException e) {
	        this._logger.finest("TamLoginModule.getHttpServletRequest(): " + "Failed to get the httpRequest details. Exception Occurred");
	        this._logger.finest("TamLoginModule.getHttpServletRequest(): " + e.getStackTrace().toString());
	        e.printStackTrace();
	      } 
        
        _logger.finest(CLASSNAME + ".getHttpServletRequest(): Exit");
	    return request;
	}

	
    /**
     * Overridden to return the user that we have authenticated
     *
     * @return the authenticated principal
     */
    @Override
    protected Principal getIdentity() {
        _logger.fine(CLASSNAME + ".getIdentity(): Entry");

        // Prefer the principal authenticated from the request, and fall back to the identity
        // configured for IdentityLoginModule.
        Principal p = this.authPrin;
        if (p == null){
            p = super.getIdentity();
        }

        _logger.fine(CLASSNAME + ".getIdentity(): Exit");

        return p;
    }
    
    /**
     * Let the base class perform the login, requiring a principal
     * authenticated from the request unless a prior module supplied one.
     */
    @Override
    public boolean login() throws LoginException {
        _logger.fine(CLASSNAME + ".login(): Entry");

        // The base class handles the shared-state checks, including useFirstPass.
        super.login();

        // Without a principal from the request, login fails unless useFirstPass is set.
        if (this.authPrin == null && !this.useFirstPass) {
            _logger.fine(CLASSNAME + ".login(): No authenticated principal found in the request");
            throw new FailedLoginException("No authenticated principal found in the Servlet request.");
        }

        _logger.fine(CLASSNAME + ".login(): Exit");
        return true;
    }

} // TAMLoginModule
