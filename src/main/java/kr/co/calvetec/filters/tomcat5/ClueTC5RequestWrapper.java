/*
 * Rebuilds the request URI, URL and servlet path of a request whose path the container decoded as
 * ISO-8859-1, reinterpreting those bytes in the configured encoding or in UTF-8. All the work
 * happens once in the constructor. It saves the original values and uses the configured encoding
 * when the URI has no "%E"/"%e" escape, UTF-8 otherwise. When there is no path info, it derives
 * the servlet path as the decoded URI minus the context path. It restores the originals when a "."
 * or ".." segment appears, then stores the servlet path as a request attribute. The getters return
 * the stored fields, while parameter methods delegate to the wrapped request.
 */
package kr.co.calvetec.filters.tomcat5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class ClueTC5RequestWrapper
         extends HttpServletRequestWrapper
{
    /**
     * The wrapped request. Parameter calls, attribute lookups and getRequest go straight to it.
     */
    HttpServletRequest hreq = null;

    protected static final String info = "ClueTC5RequestWrapper/1.6.2";

    /**
     * Shared by all wrappers. Format calls synchronize on it because SimpleDateFormat keeps
     * mutable state.
     */
    protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Values as the container reported them, kept for debug output and for the restore after the
     * dot-segment check.
     */
    private String origRequestURI = null;
    private String origQueryString = null;
    private String origPathInfo = null;
    private String origPathTranslated = null;
    private String origServletPath = null;
    private StringBuffer origRequestURL = null;

    /**
     * Values the getters return. Only requestURI, requestURL and servletPath are ever rewritten;
     * the others keep the originals.
     */
    private String requestURI = null;
    private String queryString = null;
    private String pathInfo = null;
    private String pathTranslated = null;
    private String servletPath = null;
    private StringBuffer requestURL = null;

    private String FILE_SEP = System.getProperty("file.separator");
    
    private String  encoding  = "MS949";
    private int     debug = 0;

    public ClueTC5RequestWrapper(HttpServletRequest request, String _encoding, int _debug) throws IOException
    {
        super(request);
        
        hreq = request;
        encoding = _encoding;
        debug = _debug;    

        origRequestURI = request.getRequestURI();
        origQueryString = request.getQueryString();
        origPathInfo = request.getPathInfo();
        origPathTranslated = request.getPathTranslated();
        origServletPath = request.getServletPath();
        origRequestURL = request.getRequestURL();

        requestURI = origRequestURI;
        queryString = origQueryString;
        pathInfo = origPathInfo;
        pathTranslated = origPathTranslated;
        servletPath = origServletPath;
        requestURL = new StringBuffer(origRequestURL.toString());

        String contextPath = request.getContextPath();

        // An unknown encoding name throws UnsupportedEncodingException, which is caught below. The
        // steps after the failing call are skipped, the fields keep what was assigned so far, and
        // the servlet-path attribute is not set.
        try
        {   
            // without "%E"/"%e" escapes the URI is taken as raw bytes in the configured encoding,
            // otherwise it is decoded as UTF-8 first
            if ( origRequestURI.indexOf("%E") < 0 && origRequestURI.indexOf("%e") < 0 )
            {
                // Reading the characters back as ISO-8859-1 recovers the raw bytes the container
                // turned into one character each. Decoding those bytes in the configured encoding
                // lets a multi-byte sequence become a single character.
                requestURI = new String(origRequestURI.getBytes("8859_1"), _encoding);
                requestURL = new StringBuffer(new String(origRequestURL.toString().getBytes("8859_1"), _encoding));
                servletPath = new String(origServletPath.getBytes("8859_1"), _encoding);

                if ( debug > 5 )
                {
                    System.out.println("  (Step-1) requestURI = "+requestURI);
                    System.out.println("  (Step-1) servletPath = "+servletPath);
                }

                // Escapes that remain in the URI after the round trip are decoded in the same
                // encoding, and "+" becomes a space. The servlet path holds no escapes: the
                // container decoded them.
                if ( requestURI.indexOf("%") >= 0 || requestURI.indexOf("+") >= 0 )
                {
                    // A malformed escape such as "%zz" makes URLDecoder throw
                    // IllegalArgumentException, which this constructor does not catch, so it
                    // propagates to the caller.
                    requestURI = URLDecoder.decode(requestURI, _encoding);

                    if ( debug > 5 )
                    {
                        System.out.println("    (Step-2) requestURI = "+requestURI);
                        System.out.println("    (Step-2) servletPath = "+servletPath);
                    }
                }
                
                
                // The servlet path is rebuilt as the whole URI minus the context path. For
                // example, context "/app" and URI "/app/x/a.jsp" give "/x/a.jsp". A servlet mapped
                // by path prefix keeps its servlet path; the path info is not part of it.
                if ( origPathInfo != null )
                { }
                else if ( requestURI.startsWith(contextPath) )
                    servletPath = requestURI.substring(contextPath.length());
                else if ( "".equals(contextPath) || "/".equals(contextPath) )
                {
                    // Reached only when the context path is "/", since an empty context path is a
                    // prefix of every URI and is handled by the branch above. If neither branch
                    // applies, the servlet path stays as converted.
                    servletPath = requestURI;
                }

                if ( debug > 5 )
                {
                    System.out.println("      (Step-3) requestURI = "+requestURI);
                    System.out.println("      (Step-3) servletPath = "+servletPath);
                }

                // Logging levels nest: above 0 the URI mapping is printed, above 1 the URL
                // mapping, and above 2 the servlet path. The step traces need a level above 5.
                if ( debug > 0 )
                {
                    Date conDate = new GregorianCalendar().getTime();
                    String peerName = getRemoteAddr();
                    synchronized (sdf)
                    {
                        System.out.println("Conneted from "+peerName+" at time "+ sdf.format(conDate));
                    }

                    System.out.println("    "+ origRequestURI +" is mapped to "+ requestURI);

                    if ( debug > 1 )
                    {
                        System.out.println("    "+ origRequestURL +" is mapped to "+ requestURL);

                        if ( debug > 2 )
                            System.out.println("    the requested servlet path is "+servletPath);
                    }
                }
            }
            else
            {
                // A "%E" escape is a byte 0xE0 to 0xEF, the lead byte of a three-byte UTF-8
                // sequence, so this branch tries UTF-8 first. URLDecoder also turns "+" into a
                // space here.
                requestURI = URLDecoder.decode(origRequestURI, "UTF8");
                requestURL = new StringBuffer(URLDecoder.decode(origRequestURL.toString(), "UTF8"));
                // The container has URL-decoded the servlet path already, as ISO-8859-1.
                servletPath = new String(origServletPath.getBytes("8859_1"), "UTF8");

                if ( origPathInfo != null )
                { }
                else if ( requestURI.startsWith(contextPath) )
                    servletPath = requestURI.substring(contextPath.length());
                else if ( "".equals(contextPath) || "/".equals(contextPath) )
                    servletPath = requestURI;

                // UTF-8 decoding produced replacement characters: fall back to the configured encoding
                if ( requestURI.indexOf('\uFFFD') >= 0 )
                {
                    // The fallback decodes the original URI and URL again in the configured
                    // encoding, not the UTF-8 result, and then rebuilds the servlet path the same
                    // way.
                    requestURI = URLDecoder.decode(origRequestURI, _encoding);
                    requestURL = new StringBuffer(URLDecoder.decode(origRequestURL.toString(), _encoding));
                    servletPath = new String(origServletPath.getBytes("8859_1"), _encoding);

                    if ( origPathInfo != null )
                    { }
                    else if ( requestURI.startsWith(contextPath) )
                        servletPath = requestURI.substring(contextPath.length());
                    else if ( "".equals(contextPath) || "/".equals(contextPath) )
                        servletPath = requestURI;
                }

                if ( debug > 0 )
                {
                    Date conDate = new GregorianCalendar().getTime();
                    String peerName = getRemoteAddr();
                    synchronized (sdf)
                    {
                        System.out.println("Conneted from "+peerName+" at time "+ sdf.format(conDate));
                    }

                    System.out.println("    "+ origRequestURI +" is mapped to "+ requestURI);

                    if ( debug > 1 )
                    {
                        System.out.println("    "+ origRequestURL +" is mapped to "+ requestURL);

                        if ( debug > 2 )
                            System.out.println("    the requested servlet path is "+servletPath);
                    }
                }
            }

            // a decoded path with "." or ".." segments is not the path the container normalized and checked
            if ( hasDotSegment(servletPath) || hasDotSegment(requestURI) )
            {
                // All three rewritten values go back to the originals together, so the URI, URL
                // and servlet path never mix decoded and raw forms. For example, "/app/%2e%2e/x"
                // decodes to "/app/../x" and is restored.
                requestURI = origRequestURI;
                requestURL = new StringBuffer(origRequestURL.toString());
                servletPath = origServletPath;
            }

			// Set on the wrapped request, so it outlives this wrapper. getServletPath reads this
			// attribute first, so this value takes precedence over a forward attribute and over
			// the field.
			hreq.setAttribute("javax.servlet.include.servlet_path", servletPath);

            if ( debug > 0 )
            {
                // At any debug level above 0, prints the call stack that built the wrapper, then
                // "Done!!".
                final Exception e = new Exception();
                
                try
                {
                    StackTraceElement[] ste = e.getStackTrace();
                    for ( int i = 0; i < ste.length; i++ )
                    {
                        System.out.println("  "+i+" : "+ste[i]);
                    }
                }
                catch (Exception exc)
                {
                }
                finally
                {
                    System.out.println("Done!!");
                }
            }
        }
        catch (UnsupportedEncodingException exc)
        {
            // Only the message is printed. Construction still completes, with the fields as far as
            // they were set.
            System.out.println(exc.getMessage());
        }
    }

    /**
     * Decodes a path for file lookup, trying UTF-8 first and the given encoding if the result
     * contains U+FFFD. The input comes back unchanged when it has no "%" or when decoding yields a
     * dot segment. For example, "/a/%2e%2e/b" decodes to "/a/../b", so "/a/%2e%2e/b" is returned.
     */
    protected String decodeUriPath(String servletPath, String _encoding)
    {
        String realPath = servletPath;
        
        try
        {        
            if ( servletPath.indexOf("%") >= 0 )
            {
                // URLDecoder also turns "+" into a space.
                realPath = URLDecoder.decode(servletPath, "UTF8");
                if ( realPath.indexOf('\uFFFD') >= 0 )
                    realPath = URLDecoder.decode(servletPath, _encoding);
            }
        }
        catch (UnsupportedEncodingException exc)
        {
            System.out.println(exc.getMessage());
        }
        
        // The check runs on whichever decoding was kept, UTF-8 or the fallback.
        if ( hasDotSegment(realPath) )
            return servletPath;

        return realPath;
    }

    /**
     * Splits on both "/" and "\", so "/a\..\b" counts as a dot segment. StringTokenizer skips the
     * empty pieces from "//", and "..." or ".x" are ordinary names. Null gives false.
     */
    private static boolean hasDotSegment(String path)
    {
        if ( path == null )
            return false;

        StringTokenizer st = new StringTokenizer(path, "/\\");
        while ( st.hasMoreTokens() )
        {
            String seg = st.nextToken();
            if ( ".".equals(seg) || "..".equals(seg) )
                return true;
        }

        return false;
    }

    public Enumeration getParameterNames()
    {
        return hreq.getParameterNames();
    }

    public String getParameter(String name)
    {
        return hreq.getParameter(name);
    }

    public String[] getParameterValues(String name)
    {
        return hreq.getParameterValues(name);
    }

    /**
     * Builds a new HashMap on each call from the wrapped request's names and values, so putting
     * into it does not change the request's parameters.
     */
    public Map getParameterMap()
    {
        Map parameterMap = new HashMap();

        Enumeration em = getParameterNames();

        while (em.hasMoreElements())
        {
            String name = (String)em.nextElement();
            parameterMap.put(name, hreq.getParameterValues(name));
        }

        return parameterMap;
    }

    /**
     * Returns the wrapped request itself, whose URI and servlet path are the container's
     * originals, not the rewritten ones.
     */
    public ServletRequest getRequest()
    {
        return hreq;
    }

    public String getPathInfo()
    {
        return pathInfo;
    }

    public String getPathTranslated()
    {
        return pathTranslated;
    }

    public String getQueryString()
    {
        return queryString;
    }

    public String getRequestURI()
    {
        return requestURI;
    }

    public StringBuffer getRequestURL()
    {
        return requestURL;
    }

    /**
     * Looks up the include attribute first, then the forward attribute, and falls back to the
     * decoded field only when both are null. Because the constructor sets the include attribute,
     * the field is reached only if that attribute was never set or was later removed.
     */
    public synchronized String getServletPath()
    {
        String servletPath = (String) hreq.getAttribute("javax.servlet.include.servlet_path");
        if ( servletPath == null )
        {
            servletPath = (String) hreq.getAttribute("javax.servlet.forward.servlet_path");
            if ( servletPath == null )
                servletPath = this.servletPath;
        }
        
        return servletPath;
    }

    /**
     * Returns the fixed identification string held in info.
     */
    public String getInfo()
    {
        return (info);
    }
}
