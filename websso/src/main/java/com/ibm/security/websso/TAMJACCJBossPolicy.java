package com.ibm.security.websso;

import com.tivoli.pd.as.jacc.PolicyConfigurationHelper;
import com.tivoli.pd.as.jacc.RoleConfigurationHelper;
import com.tivoli.pd.as.jacc.util.JACCException;
import com.tivoli.pd.as.jacc.util.JACCUtil;
import com.tivoli.pd.as.nls.AmasMsgHelper;
import com.tivoli.pd.as.rbpf.AmasSession;
import com.tivoli.pd.as.rbpf.Role;
import com.tivoli.pd.as.rbpf.RtManager;
import com.tivoli.pd.as.util.AmasException;
import com.tivoli.pd.as.util.AmasMessage;
import com.tivoli.pd.jazn.PDPermission;
import com.tivoli.pd.jazn.PDPrincipal;
import com.tivoli.pd.jras.pdjlog.jlog.ILogger;
import com.tivoli.pd.jutil.PDAttrs;
import com.tivoli.pd.jutil.PDException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextException;

/**
 * A Policy that decides JACC permissions through the TAM RtManager. Every other permission, and
 * getPermissions and refresh, go to the Policy that was in force when this one was constructed.
 * The session, helpers and RtManager are static, so all instances share them. Each construction
 * replaces the helpers and the RtManager but keeps the first session.
 */
public class TAMJACCJBossPolicy
extends Policy {

    private Logger _logger = Logger.getLogger(TAMJACCJBossPolicy.class.getName());

    /**
     * Default policy that this implementation can delegate to.
     */
    private Policy           _policy;

    /**
     * AmasSession object use to interact with TAM and provide a one stop location for 
     * access to AMAS.
     */
    private static AmasSession         _sess;

    /**
     * The PolicyConfigurationHelper object for this PDPermission.
     */
    private static PolicyConfigurationHelper _polHelper;

    /**
     * The RoleConfigurationHelper object for this PDPermission.
     */
    private static RoleConfigurationHelper _roleHelper;

    /**
     * RtManager object used by some Policy calls to get access to particular RBPF functions.
     */
    private static RtManager _rtManager;
    
    /**
     * JRAS trace logger.
     */
    private ILogger _trcLogger;

    /**
     * JRAS message logger.
     */
    private ILogger _msgLogger;

    public static final String sCopyright = 
        "IBM Confidential\n" +
        "Object Code Only Source Materials\n" +
        "5747-SM3\n" +
        "(c) Copyright International Business Machines Corp. 1994-2002.  All Rights Reserved.\n" +
        "The source code for this program is not published or otherwise divested\n" +
        "of its trade secrets, irrespective of what has been deposited with the\n" +
        "U.S. Copyright Office.\n";

    private static final String CLASSNAME = "TAMJACCJBossPolicy";

    /**
     * Policy.getPolicy() is read here, before this object can be installed as the system Policy.
     * After installation it would return this object, and delegation would call back into itself.
     * A JACCException leaves whatever static fields were already set in place.
     */
    public TAMJACCJBossPolicy() 
    throws JACCException {

        _logger.fine("TAMJACCJBossPolicy(): Entry.");

        // Get the System Policy provider.
        _policy = Policy.getPolicy();

        // Create/get AmasSession object to ensure ready and get
        // configuration helper classes needed to interact with TAM.
        init();
        // init() either leaves _sess set or throws, so the helpers and RtManager below never
        // receive a null session from this constructor.
        _polHelper = new PolicyConfigurationHelper(_sess);
        _roleHelper = new RoleConfigurationHelper(_sess);

        // Obtain an RtManager object used to interact with TAM via AMAS.
        _rtManager = _sess.getRtManager();
        
        // Get TraceLogger.
        _trcLogger = _sess.getLogManager().getTraceLogger("JACCTraceLogger");
        
        // Get MessageLogger.
        _msgLogger = _sess.getLogManager().getMessageLogger("JACCMessageLogger");

        Properties props = null;

        try {

            // Load the Resource type to Handler mappings. 
            try {          

                props = JACCUtil.loadPropertiesFromClasspath("jaccHandlerMappings.properties");

            } catch (IOException e) {            

                // An IOException while loading the mappings ends construction here, and no handler
                // classes are registered.
                String errMsg = AmasMsgHelper.formatSingleParamMessage(864296981,
                                                                       "jaccHandlerMappings.properties");
                if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                    _msgLogger.text(4L, CLASSNAME, "TAMJACCJBossPolicy()", errMsg);
                }
                _logger.fine("TAMJACCJBossPolicy(): error. " + errMsg);

                throw new JACCException(errMsg);

            }

            // Register Resource Handlers identified in the JACC provider specific
            // properties file.
            _sess.registerResourceHandlerClasses(props);

        } catch (AmasException amasE) {

            // Get the root AMAS message.
            AmasMessage origMsg = amasE.getAmasMessage();
            // The AMAS exception may carry no message; the new message then takes a null parameter
            // rather than failing.
            String msgTextIntro = null;
            if (origMsg != null) {
                msgTextIntro = origMsg.toString();
            }
            AmasMessage messageAmas = new AmasMessage(864296992, msgTextIntro);

            System.out.println(messageAmas.getMessageString());

            _logger.fine("TAMJACCJBossPolicy(): error. " + amasE);

            throw new JACCException(messageAmas);

        }

        // Reached, and logged, only once the handler mappings have been loaded and registered.
        String logKey = AmasMsgHelper.formatMessage(864296999, (Object[])null);

        if ((_msgLogger != null) && (_msgLogger.isLogging())) {
            _msgLogger.text(1L, CLASSNAME,
                            "TAMJACCJBossPolicy()", logKey);
        }
        _logger.fine("TAMJACCJBossPolicy(): " + logKey);

    }
    
    /**
    *  Decides whether the Permission perm is granted to the Domain pDomain.
    *  JACC permissions are decided by TAM; all other permissions are delegated
    *  to the original Policy provider.
    * 
    *  @param pDomain Domain of type java.security.ProtectionDomain to be 
    *  validated against Policy object.
    * 
    *  @param perm Permission of type java.security.Permission to be validated
    *  against Policy object.
    *  
    *  @return boolean true if access is allowed, false otherwise
    */
    @Override
    public boolean implies(ProtectionDomain pDomain, Permission perm) {

        // Stays false on every path that does not set it: no policy configuration for the context,
        // a failed lookup, or a non-JACC permission with no delegate Policy.
        boolean accessAllowed = false;

        // Check if the Permission passed in is a JACCPermission supported by
        // TAMJACCJBossPolicy. If the permission is not a JACCPermission,
        // the permission will be checked by delegating the implies() call
        // to the Policy provider that was the default at construction time.
        if (JACCUtil.isJACCPermission(perm)) {

            if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                _trcLogger.entry(80L, CLASSNAME, "implies(ProtectionDomain, Permission): permission = " +
                perm.toString());
            }

            // Get the contextID from JACC for logging purposes.
            String contextID = PolicyContext.getContextID();
            if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                _trcLogger.text(16L, CLASSNAME, "implies(): contextID = " + contextID ,
                              "About to check for existance of Policy and Role Configuration objects in TAM for context: " +
                              contextID);
            }

            // Determine if a Policy Configuration exists.
            boolean polExists = false;
            boolean roleExists = false;

            try {

                // When exists() throws, polExists stays false. The not-configured branch below
                // then also logs and denies.
                polExists = _polHelper.exists();
            } catch (JACCException jaccE) {

                String errMsg = AmasMsgHelper.formatDoubleParamMessage(864297003,
                                                                       contextID, jaccE.toString());

                if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                    _msgLogger.text(4L, CLASSNAME, "implies(ProtectionDomain, Permission)",
                                  errMsg);
                }

                accessAllowed = false;
            }


            // If the Policy Configuration object for this deployment doesn't exist,
            // deny access.
            if (polExists) {

                // Extract the Subject from the PolicyContext to perform the access decision.
                Subject subj;
                try {
                    // A null Subject skips the principal extraction and leads to the
                    // unauthenticated check.
                    subj = (Subject)PolicyContext.getContext("javax.security.auth.Subject.container");

                    // Get the PDPrincipals from the Subject, if any.
                    Principal[] prin = null;
                    if (subj != null) {
                        // Extracted Subject.
                        // Extract PDPrincipals from the Subject and convert to array.
                        Set<PDPrincipal> pdPrins = new HashSet<PDPrincipal>();
                        Set<Principal> prins = subj.getPrincipals();
                        // Only PDPrincipal instances count. A Subject holding only other
                        // principals is checked as unauthenticated.
                        for (Principal principal : prins) {
                            if (principal instanceof PDPrincipal) {
                                pdPrins.add((PDPrincipal)principal);
                            }
                        }

                        // The principals pass through a HashSet. With several PDPrincipals, the
                        // one at index 0 follows the set's iteration order, not the Subject's.
                        prin = pdPrins.toArray(new Principal[0]);
                    } else {
                        // No extracted Subject.
                        prin = null;
                    }

                    // Flag set if an unauthenticated access check is required.
                    boolean doUnauthCheck = true;

                    // An empty array, like a null one, leaves doUnauthCheck true.
                    if ((prin != null) && (prin.length != 0)) {

                        // Only the first PDPrincipal is used in the access decision.
                        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                            _trcLogger.text(16L, CLASSNAME, "implies(ProtectionDomain, Permission)",
                                          "About to extract PDPrincipal from the ProtectionDomain or Subject in " +
                                          "access decision for Permission: " + perm.toString());
                        }

                        // Any exception in this block is caught by catch (Exception) below,
                        // including an AmasException from isAccessAllowed. It denies access and
                        // skips the unauthenticated check. The outer AmasException catch therefore
                        // only sees failures of that check.
                        try {

                            if (prin[0] != null) {

                                String pdPrin = prin[0].getName();

                                if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                                    _trcLogger.text(16L, CLASSNAME, "implies(ProtectionDomain, Permission)",
                                                  "PDPrincipal successfully extracted from " +
                                                  "Subject. About to perform access decision for principal: " +
                                                  pdPrin + " on Permission: " + perm.toString());
                                }

                                accessAllowed = _rtManager.isAccessAllowed(perm, pdPrin);
                                _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): " +
                                             "Access decision for principal: '" + pdPrin + "' on Permission: " +
                                             perm.toString() + ": " + accessAllowed);
                                // An authenticated principal that is refused is not retried as
                                // unauthenticated.
                                doUnauthCheck = false;

                            } else { // if (pdPrin != null)

                                // No usable principal was extracted.
                                String logKey = AmasMsgHelper.formatMessage(864296970, (Object[])null);

                                if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                                    _msgLogger.text(4L, CLASSNAME,
                                                    "implies(ProtectionDomain, Permission)", logKey);
                                }

                                accessAllowed = false;
                                doUnauthCheck = false;

                            } // pdPrin != null    

                        } catch (Exception e) {

                            // Any failure during the access decision denies access.
                            String logKey1 = AmasMsgHelper.formatSingleParamMessage(864296982, e.toString());

                            if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                                _msgLogger.text(4L, CLASSNAME,
                                                "implies(ProtectionDomain, Permission)", logKey1);
                            }
                            _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): error. " + logKey1);
                            accessAllowed = false;
                            doUnauthCheck = false;
                        }

                    } // principals != null

                    // Without any PDPrincipal, perform the unauthenticated access check.
                    if (doUnauthCheck == true) {

                        // Reached only with no Subject or no PDPrincipal in it. The decision is
                        // then made for a null principal.
                        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                            _trcLogger.text(16L, CLASSNAME, ".implies(ProtectionDomain, " +
                                            "Permission)", "Performing the unauthenticated access check for Permission: " +
                                            perm.toString());
                        }

                        // Note: can't pass along a PDPrincipal that is unauthenticated,
                        // need to pass null...

                        accessAllowed = _rtManager.isAccessAllowed(perm, null);
                        _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): " +
                                     "Access decision for unauthenticated access on Permission: " +
                                     perm.toString() + ": " + accessAllowed);

                    }

                } catch (AmasException amasE) {

                    // A TAM runtime failure denies access.
                    String logKey1 = AmasMsgHelper.formatDoubleParamMessage(864296972,
                                                       perm.toString(), amasE.toString());

                    if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                        _msgLogger.text(4L, CLASSNAME,
                                        "implies(ProtectionDomain, Permission): permission = " +
                                        "perm.toString()", logKey1);
                    }
                    _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): error. permission = " +
                                 perm.toString() + ". " + logKey1);
                    accessAllowed = false;

                } catch (PolicyContextException polContE) {

                    // The Subject could not be obtained from the PolicyContext; deny access.
                    polContE.printStackTrace();
                    
                    _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): error. " + polContE);
                    accessAllowed = false;
                }

            }
            else { // polExists, roleExists

                // The TAM policy didn't exist, deny access.
                Object[] msgArgs = new Object[3];
                msgArgs[0] = perm.toString();
                msgArgs[1] = Boolean.valueOf(roleExists);
                msgArgs[2] = Boolean.valueOf(polExists);
                AmasMessage errMsg = new AmasMessage(864297004, msgArgs);

                if ((_msgLogger != null) && (_msgLogger.isLogging())) {
                    _msgLogger.text(4L, CLASSNAME,
                                    "implies(ProtectionDomain, Permission): permission = " +
                                    "perm.toString()", errMsg.toString());
                }
                _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): error. permission = " +
                             perm.toString() + ". " + errMsg.toString());
            }


            // Traced only on the JACC path; delegated decisions log through _logger alone.
            if ((_trcLogger != null) && (_trcLogger.isLogging())) {
                _trcLogger.exit(96L, CLASSNAME, "implies(ProtectionDomain, Permission): permission = " +
                                perm.toString() + " : returning " + accessAllowed);  
            }

        } else { 

            // Permission is not a JACCPermission so delegate to the original Policy provider.
            // Note: any Permission resource handlers will not be used for these Permissions.

            if (_policy != null) {
                // With no delegate Policy this branch does nothing, and a non-JACC permission is
                // denied.
                _logger.fine("TAMJACCJBossPolicy.implies(ProtectionDomain, Permission): " +
                             "Access decision being performed on a non defined JACC " +
                             "Permission type. Delegating decision to original Policy provider.");
                accessAllowed = _policy.implies(pDomain, perm);
            }

        }
        

        return accessAllowed;

    }

    /**
    * Get the Permissions allowed from this Policy provider for the CodeSource 
    * object specified by the cs parameter.
    * 
    * This is being done by delegating this call to the original Policy provider. 
    * Permissions defined through the JACC interface will not be added to these results.
    * 
    * @param cs CodeSource of type java.security.CodeSource to be used to determine 
    * permissions available to it.
    * 
    * @return PermissionCollection containing the all of the permissions available 
    * for the code source.
    */
    @Override
    public PermissionCollection getPermissions(CodeSource cs) {

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
            _trcLogger.entry(80L, CLASSNAME, "getPermissions(CodeSource)");
        }

        // Stays null, and null is returned, when there is no delegate Policy. JACC grants are
        // never added to the collection.
        PermissionCollection pCol = null;

        if (_policy != null) {
            pCol = _policy.getPermissions(cs);
        }        

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
            _trcLogger.exit(96L, CLASSNAME, "getPermissions(CodeSource)");
        }

        return pCol;

    }

    /**
    * Refreshes a policy object who's configuration has changed.
    */
    @Override
    public void refresh() {

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
            _trcLogger.entry(80L, CLASSNAME, "refresh()");
        }

        // This Policy provider maintains no state but must defer to the original Policy 
        // provider as it may have configuration changed.
        if (_policy != null) {
            _policy.refresh();
        }

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
            _trcLogger.exit(96L, CLASSNAME, "refresh()");
        }
    }

    /**
    * Returns the first PDPrincipal from the array of Principal objects.  A null will be returned
    * if no PDPrincipal is found.
    *
    * @param principals Array of Principal objects extracted from Subject present in the PolicyContext
    * for the policy context identifier in effect for the access decision being performed.
    *
    * @param perm Permission being checked, used for tracing.
    *
    * @return PDPrincipal being used to perform the access decision.  
    */
    private PDPrincipal getPDPrincipal(Principal[] principals, Permission perm) 
    throws JACCException {

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {
            _trcLogger.entry(80L, CLASSNAME, "getPDPrincipal(Subject, Permission)");
        }

        PDPrincipal pdPrin = null;

        // Extract PDPrincipal from array and return to caller.
        if (principals != null) {
            if (principals.length > 0) {
                for (int pCount = 0; pCount < principals.length; pCount++) {

                    // The first PDPrincipal found is returned; subsequent ones are ignored.
                    if (principals[pCount] instanceof PDPrincipal) {
                        pdPrin = (PDPrincipal)principals[pCount]; 
                        break;
                    }                            
                }
            }
        }

        if ((_trcLogger != null) && (_trcLogger.isLogging())) {            
            String sRet;
            if (pdPrin != null) {
                sRet = " returning PDPrincipal for user: " + pdPrin.getName() + " on Permission: " + perm.toString();
            } else {
                sRet = " returning a null PDPrincipal on Permission: " + perm.toString();
            }
            _trcLogger.exit(96L, CLASSNAME, "getPDPrincipal(Subject)" + sRet);
        }

        return pdPrin;

    }    

    /**
    * A method to return the AmasSession object, creating it if it does not exist yet.
    * 
    * @return AmasSession, or null if it could not be created.
    */
    public static AmasSession getSess() {
        // Not synchronized as init() will do that as required.
        if (_sess == null) {
            // Each call retries init() while _sess is null, swallows a failure and returns null.
            // The unsynchronized check is only a shortcut; init() is synchronized and checks
            // again.
            try {
                init();
            } catch (JACCException e) {
                // Session creation failed; null is returned.
            }
        }
        return _sess;
    }

    /**
     * A method to initialize this JACC provider.  It initializes TAMs AmasSession which will be used to interact 
     * with TAM in the provider.  This is synchronized so that the session is created only once.
     */
    private static synchronized void init()
    throws JACCException {

        // Creates the session at most once. After a failure _sess stays null, so the next call
        // tries again.
        if (_sess == null) {
            Properties initprops = new Properties();
            // A relative path, resolved against the JVM's working directory (user.dir).
            File PDfile = new File("amwas.properties");
            FileInputStream PDpropstream = null;

            /* check to see if we are in a SecurityManager environment */
            SecurityManager securityManager = System.getSecurityManager();
            try {
                // Under a SecurityManager the file is opened inside doPrivileged. The permission
                // check then stops at this class's protection domain rather than requiring file
                // permission from every caller.
                if (securityManager == null) {
                    PDpropstream = new FileInputStream(PDfile);
                } else {
                    try {
                        PDpropstream =
                            (FileInputStream) AccessController.doPrivileged(
                            new PrivilegedExceptionAction() {
                                @Override
                                public Object run() throws FileNotFoundException {
                                    return new FileInputStream(PDfile);
                                }
                            }
                            );
                    } catch (PrivilegedActionException pae) {
                        // Only a FileNotFoundException gets here, and only under a
                        // SecurityManager. Without one, a missing file is an IOException and gets
                        // the message below instead.
                        String errMsg = AmasMsgHelper.formatSingleParamMessage(864296964, PDfile.getAbsolutePath());
                        System.out.println(errMsg);
                        throw new JACCException(errMsg);
                   }
                }

                initprops.load(PDpropstream);
            } catch (IOException ex) {
                String IOEMessage = AmasMsgHelper.formatDoubleParamMessage(
                                                864296966, 
                                                PDfile.getAbsolutePath(),
                ex.toString());
                System.out.println(IOEMessage);
                throw new JACCException(IOEMessage);
            } finally {
                if (PDpropstream != null) {
                    try {
                        PDpropstream.close();
                    } catch (IOException ex) {
                        String IOEMessage = AmasMsgHelper.formatDoubleParamMessage(
                                                        864296966, 
                                                        PDfile.getAbsolutePath(), 
                        ex.toString());
                        System.out.println(IOEMessage);
                        throw new JACCException(IOEMessage);
                    }
                }
            }

            // These puts come after the file is loaded, so the three rbpf settings are false
            // whatever amwas.properties holds.
            try {

                // Override amwas.properties parms.
                initprops.put("com.tivoli.pd.as.rbpf.PropagateChildRole", "false");
                initprops.put("com.tivoli.pd.as.rbpf.CopyParentRole", "false");
                initprops.put("com.tivoli.pd.as.rbpf.DeleteBaseRoleRecursive", "false");


                // Create the AMAS session.
                _sess = AmasSession.create(initprops);

            } catch (AmasException amasE) {

                // Get the root AMAS message.
                AmasMessage origMsg = amasE.getAmasMessage();
                String msgTextIntro = null;
                if (origMsg != null) {
                    msgTextIntro = origMsg.toString();
                }
                // _sess stays null, so a later init() or getSess() call tries again.
                AmasMessage messageAmas = new AmasMessage(864296991, msgTextIntro);

                System.out.println(messageAmas.getMessageString());

                throw new JACCException(messageAmas);

            }

        }

    }
    
    /**
     * Returns the names of the base roles whose PDPermission implies membership for pdPrin, with
     * no attributes passed. It needs a constructed instance first, because _rtManager is set only
     * in the constructor.
     */
    public static List<String> GetRoles(PDPrincipal pdPrin) {
        
        Logger logger = Logger.getLogger(TAMJACCJBossPolicy.class.getName());
        logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): Entry");
        
        List<String> list = new ArrayList<String>();
        
        // An AmasException or PDException ends the loop, and the roles found so far are still
        // returned. An empty list can therefore mean a failure as well as no roles; null is never
        // returned.
        try {
            
            Role[] baseRoles = _rtManager.getBaseRoles();
            
            if (baseRoles != null) {

                for (int rCount = 0; rCount < baseRoles.length; rCount++) {

                    // Membership is tested against the role's id, while the name added to the list
                    // is getRoleName().
                    PDPermission permission = new PDPermission(_sess.getSessionContext(), baseRoles[rCount].getId(), _sess.getAMActionString());
                    
                    if (permission.implies(_sess.getSessionContext(), pdPrin, (PDAttrs)null, (PDAttrs)null)) {
                        
                        list.add(baseRoles[rCount].getRoleName());
                        logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): Added role " + baseRoles[rCount].getRoleName() + " to '" + pdPrin.getName() + "'");
                    
                    }
                    
                }
                
            } else {
                
                logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): baseRoles was null");
                
            }
            
            
        } catch (AmasException e) {
      
            logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): error " + e);
            
        } catch (PDException e) {
            
            logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): error " + e);
            
        }
        
        logger.fine("TAMJACCJBossPolicy.GetRoles(PDPrincipal): Exit");
        
        return list;
        
    }

}
