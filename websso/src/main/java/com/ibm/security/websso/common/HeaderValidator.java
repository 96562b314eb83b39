/*
 * Decides whether an HTTP request came through a trusted front end, in two stages: every
 * configured ID header must be present, and then, if via checking is on, each checked entry of the
 * via header must name a host and port from a configured list. Setters take comma-separated
 * strings and parse them into the hosts, ports and ID arrays; setReqHdrList and setIdType both
 * rebuild ID and append idType to the header list. On every call, isValidRequest rebuilds
 * ServerSources from hosts and ports through addASource and then matches via entries against it
 * with checkVia. That rebuild writes instance fields, which is why isValidRequest is synchronized.
 */
package com.ibm.security.websso.common;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks whether a request arrived through WebSEAL, based on its ID headers and,
 * optionally, on the hosts and ports listed in its via header.
 */
public class HeaderValidator {
    private static final String CLASSNAME = "HeaderValidator";
    private Logger _logger = Logger.getLogger(HeaderValidator.class.getName());

    /**
     * Number of via entries to check, counted from the end of the header; 0 means every entry is
     * checked.
     */
    protected int _viaDepth = 0;

    protected boolean _checkViaHeader = false;

    /**
     * Parsed, trimmed host and port lists, or null when the configured string was null or blank.
     */
    private String hosts[] = null;
    private String ports[] = null;

    /**
     * When true, any via entry containing the text "roxy" is skipped instead of being matched
     * against the sources.
     */
    protected boolean ignoreProxy = false;

    private String RequiredHeaderList = null;

    /**
     * Header names that must all be present (directly or as name + "-segments"); rebuilt by
     * setIDElements and always ends with idType when a list is given.
     */
    protected String ID[] = null;

    /**
     * "host:port" strings built from hosts × ports on each isValidRequest call; slots for rejected
     * entries stay null, and checkVia skips them.
     */
    protected String ServerSources[];

    /**
     * Next free slot in ServerSources while addASource fills it; reset before each rebuild.
     */
    private int sourceCnt = 0;

    /**
     * Identity header name that setIDElements always adds to ID.
     */
    private String idType = null;

    public HeaderValidator() {
        //noarg contructor. this class can be set up with set methods.
    }

    /**
     * Determines whether the request's origin is valid.
     * 
     * @param request the HttpServletRequest.
     * @return true if the request is valid, false otherwise.
     */
    public synchronized boolean isValidRequest(HttpServletRequest request) throws IOException {
        // Synchronized because each call rewrites ServerSources and sourceCnt, which checkVia then
        // reads.
        _logger.fine(CLASSNAME + ".isValidRequest(Request): Entry. Request: " + request);

        boolean isPolicyServerTrusted = false, WebSeal = true;
        int idCnt = 0;
        String ids[] = getIDElements();

        if (ids != null) {
            idCnt = ids.length;
        }
        // A header counts as present if either its plain name or its segmented form exists, e.g.
        // with ID {"iv-user"} a request carrying only "iv-user-segments" passes; the first missing
        // one ends the scan.
        for (int i = 0; i < idCnt; i++) {
            if (request.getHeader(ID[i]) == null) {
                //check for segmented id's
                if (request.getHeader(ID[i] + "-segments") == null) {
                    WebSeal = false;
                    _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): The ID header " + ID[i]
                            + " was not present in the HttpServletRequest. Hence, it is not via WebSeal.");
                    break;
                }
            }
        }

        // No ID headers configured is treated as failure, not as "nothing to check".
        if (idCnt <= 0 || WebSeal == false) {
            if (idCnt <= 0) {
                _logger.fine(CLASSNAME
                        + ".isValidRequest(HttpServletRequest): There were no WebSeal ID property values. Hence, it is not via WebSeal.");
            }
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit. Retuning false");
            return false;
        }
        // With via checking off, the ID headers alone decide the result, and the source list is
        // never built.
        if (_checkViaHeader == false) {
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Check VIA header set to false.");
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit. Retuning true");
            return true;
        }

        // Size is the full host × port product, e.g. hosts "a,b" and ports "80,443" give 4 slots:
        // a:80, a:443, b:80, b:443; without ports each host gets one slot with port "0".
        // ServerSources is reallocated only when hosts are configured.
        if (hosts != null && hosts.length > 0 && ports != null && ports.length > 0) {
            ServerSources = new String[ports.length * hosts.length];
        } else if (hosts != null && hosts.length > 0) {
            ServerSources = new String[hosts.length];
        }
        // the sources array is rebuilt on every call, so start filling it from the beginning
        sourceCnt = 0;
        String host;
        // Each host is paired with every port; with no ports configured it is stored as "host:0",
        // which checkVia treats as matching any port.
        if (hosts != null) {
            for (int h = 0; h < hosts.length; h++) {
                host = hosts[h];
                if (ports != null) {
                    for (int p = 0; p < ports.length; p++) {
                        addASource(host, ports[p]);
                    }
                } else {
                    addASource(host, "0");
                }
            }
        }

        // Header lookup by the servlet container is case-insensitive, so "Via" is found too.
        String via = request.getHeader("via");

        if (via != null) {
            // Starts true so that a via header whose entries are all skipped or blank still
            // passes.
            isPolicyServerTrusted = true;
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): VIA = " + via);
            String via2 = via.trim();
            if (via2.length() > 0) {
                String viaTokens[] = via2.split(",");
                int i, entries = viaTokens.length;
                int start = 0;
                // A nonzero depth limits the loop to the last _viaDepth entries, e.g. 3 entries
                // with depth 2 check indexes 2 and 1; a depth larger than the entry count is
                // handled by the i >= 0 guard below.
                if (_viaDepth == 0) {
                    start = 0;
                } else {
                    start = entries - _viaDepth;
                }

                // Walks from the newest (last) entry backwards, and the first untrusted or
                // malformed entry returns false immediately.
                for (i = entries - 1; i >= start; i--) {
                    if (i >= 0) {
                        String t = viaTokens[i].trim();
                        if (t.length() > 0) {
                            if (ignoreProxy && t.indexOf("roxy") != -1) {
                                //ignore this token
                            } else {
                                // An entry is expected as "protocol host[:port]", e.g. "1.1
                                // gw1:443" gives host gw1 and port 443; "1.1 gw1" gives port "0".
                                String detail[] = t.split(" ");
                                if (detail.length > 1) {
                                    String p = detail[1];
                                    p = p.trim();
                                    String hostPort[] = p.split(":");

                                    String originHost;
                                    String originPort;

                                    if (hostPort.length > 1) {
                                        originHost = hostPort[0];
                                        originPort = hostPort[1];
                                    } else {
                                        originHost = p;
                                        originPort = "0";
                                    }

                                    //now, according to the spec, the token will look like:
                                    //ProtocolVersion Host:Port
                                    isPolicyServerTrusted = checkVia(originHost, originPort);
                                    // checkVia result must be true for each checked entry; one
                                    // mismatch rejects the whole request.
                                    if (isPolicyServerTrusted != true) {
                                        _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Host and port: "
                                                + p + " is not trusted.");
                                        _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit.  Returning false");
                                        return false;
                                    }
                                } else {
                                    // An entry with no space-separated second part cannot yield a
                                    // host, so the request is rejected.
                                    _logger.fine(CLASSNAME
                                            + ".isValidRequest(HttpServletRequest): Incorrectly formatted via header entry encountered: "
                                            + t);
                                    _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit.  Returning false");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        } else if (ServerSources == null || ServerSources.length == 0) {
            // With no via header the request passes only when no trusted sources were built;
            // otherwise isPolicyServerTrusted stays false.
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest) No trusted sources in the list of trusted sources.");
            isPolicyServerTrusted = true;
        }

        if (!isPolicyServerTrusted) {
            _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit. Returning false");
            return false;
        }
        _logger.fine(CLASSNAME + ".isValidRequest(HttpServletRequest): Exit.  Returning true");
        return true;
    }

    /**
     * Returns true when the sources list is empty, or when any non-null source equals "host:0" or
     * "host:port", ignoring case; a source stored as "gw1:0" therefore accepts gw1 on any port.
     */
    private boolean checkVia(String host, String portStr) {
        _logger.fine(CLASSNAME + ".checkVia(String, String): Entry");
        int i;
        String hostWithZeroPort = host + ":" + "0";
        String hostWithPort = host + ":" + portStr;

        if (ServerSources == null || ServerSources.length == 0) {
            _logger.fine(CLASSNAME + ".checkVia(String, String): Trusted sources list is empty.");
            _logger.fine(CLASSNAME + ".checkVia(String, String): Exit.  Returning true");
            return true;
        }

        for (i = 0; i < ServerSources.length; i++) {
            if (ServerSources[i] != null && (ServerSources[i].equalsIgnoreCase(hostWithZeroPort) || ServerSources[i].equalsIgnoreCase(hostWithPort))) {
                _logger.fine(CLASSNAME + ".checkVia(String, String): Exit.  Returning true");
                return true;
            }
        }
        _logger.fine(CLASSNAME + ".checkVia(String, String): Exit.  Returning false");
        return false;
    }

    /**
     * @return the list of identification header elements in an array of Strings.
     */
    public String[] getIDElements() {
        return ID;
    }

    /**
     * @return true if check via header is enabled, false otherwise.
     */
    public String getCheckViaHeader() {
        return Boolean.toString(_checkViaHeader);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case; null or any other text gives
     * false.
     */
    public void setCheckViaHeader(String checkViaHeader) {
        _checkViaHeader = Boolean.parseBoolean(checkViaHeader);
    }

    /**
     * @return the stored via header depth.
     */
    public String getViaDepth() {
        return Integer.toString(_viaDepth);
    }

    public void setViaDepth(String viaDepth) {
        // Throws NumberFormatException for non-numeric text, leaving the previous depth in place.
        _viaDepth = Integer.parseInt(viaDepth);
    }

    /**
     * @return The list of headers to inspect in the form of a comma separated list.
     * i.e. <hdrList="header1, header2">
     */
    public String getReqHdrList() {
        return RequiredHeaderList;
    }

    /**
     * Keeps the raw string and immediately rebuilds ID from it together with the current idType.
     */
    public void setReqHdrList(String list) {
        RequiredHeaderList = list;
        setIDElements(RequiredHeaderList);
    }

    public String getHostnames() {
        return hosts.toString();
    }

    /**
     * The list is split on commas and trimmed; empty pieces such as in "a,,b" stay and are later
     * rejected by addASource.
     */
    public void setHostnames(String list) {
        hosts = getElements(list);
    }

    public String getPorts() {
        return ports.toString();
    }

    public void setPorts(String list) {
        ports = getElements(list);
    }

    public String getIgnoreProxy() {
        return Boolean.toString(ignoreProxy);
    }

    public void setIgnoreProxy(String ignore) {
        ignoreProxy = Boolean.parseBoolean(ignore);
    }

    public String getIdType() {
        return idType;
    }

    /**
     * Rebuilds ID with the new idType so the required list always includes it; setReqHdrList and
     * setIdType can be called in either order, and the last call wins.
     */
    public void setIdType(String idType) {
        this.idType = idType;
        setIDElements(RequiredHeaderList);
    }

    /*****************************************************************************
     * Private worker methods
     *****************************************************************************/

    private void addASource(String host, String port) {
        _logger.fine(CLASSNAME + ".addASource(String, String): Entry");
        // Null or empty host names (e.g. from "a,,b") are dropped without using a slot.
        if (host == null || host.length() == 0) {
            _logger.fine(CLASSNAME + ".addASource(String, String) Invalid hostname found.");
            _logger.fine(CLASSNAME + ".addASource(String, String): Exit");
            return;
        }

        // The port is only validated here, not converted: Integer.decode also accepts forms like
        // "0x1BB", and the original text is what gets stored and compared.
        try {
            Integer.decode(port);
        } catch (Exception nfe) {
            _logger.fine(CLASSNAME + ".addASource(String, String) Invalid port found.");
            _logger.fine(CLASSNAME + ".addASource(String, String): Exit");
            return;
        }

        // sourceCnt never exceeds the array size because isValidRequest sizes ServerSources for
        // every host/port pair before this is called.
        ServerSources[sourceCnt++] = host + ":" + port;
        _logger.fine(CLASSNAME + ".addASource(String, String): Added source = " + host + ":" + port);
        _logger.fine(CLASSNAME + ".addASource(String, String): Exit");
    }

    /**
     * With a null or blank list, ID becomes the single element idType; otherwise idType is
     * appended and the list is split and trimmed.
     */
    private void setIDElements(String IDList) {
        _logger.fine(CLASSNAME + ".setIDElements(String): Entry");
        String[] ret;
        int i = 0;
        if (IDList == null || IDList.trim().length() <= 0) {
            ret = new String[1];
            ret[i] = idType;
            _logger.fine(CLASSNAME + ".setIDElements(String): Added " + idType + " to the list.");
            ID = ret;
            _logger.fine(CLASSNAME + ".setIDElements(String): Exit");
            return;
        }

        // Presence is a substring test, and idType must be set before a non-empty list is given
        // because it is passed to indexOf; e.g. list "iv-user, iv-groups" with idType "iv-creds"
        // becomes ["iv-user", "iv-groups", "iv-creds"].
        if (IDList.indexOf(idType) == -1) {
            if (IDList.endsWith(",")) {
                IDList = IDList + idType;
            } else {
                IDList = IDList + "," + idType;
            }
        }

        ret = IDList.split(",");

        for (i = 0; i < ret.length; i++) {
            ret[i] = ret[i].trim();
            _logger.fine(CLASSNAME + ".setIDElements(String): Added " + ret[i] + " to the list.");
        }

        ID = ret;
        _logger.fine(CLASSNAME + ".setIDElements(String): Exit");
    }

    /**
     * Returns null, not an empty array, for a null or blank list, which is why callers test both
     * null and length.
     */
    private String[] getElements(String list) {
        _logger.fine(CLASSNAME + ".getElements(String): Entry");
        String ret[] = null;

        if (list == null || list.trim().length() <= 0) {
            _logger.fine(CLASSNAME + ".getElements(String): Exit.  Returning null");
            return ret;
        }

        ret = list.split(",");

        for (int i = 0; i < ret.length; i++) {
            ret[i] = ret[i].trim();
            _logger.fine(CLASSNAME + ".getElements(String): Added " + ret[i] + " to the list.");
        }

        _logger.fine(CLASSNAME + ".getElements(String): Exit");
        return ret;
    }

}
