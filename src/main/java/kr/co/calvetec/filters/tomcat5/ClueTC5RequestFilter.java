/*
 * Wraps each HTTP request whose URI holds a "%" escape or a character from U+0080 to U+00FF in
 * ClueTC5RequestWrapper, which re-decodes the path with the configured encoding, and passes the
 * wrapper down the chain instead of the original request. When the wrapper's decoded servlet path
 * names a directory on disk, the filter redirects to the first welcome file present there and ends
 * the request. init must run before doFilter, because it sets the static context and welcome file
 * list that doFilter reads. Other requests, including non-HTTP ones, go through unchanged.
 */
package kr.co.calvetec.filters.tomcat5;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClueTC5RequestFilter
         implements Filter
{ 
    /**
     * Static, so these are shared by every instance of the filter, and each init call overwrites
     * them.
     */
    protected static FilterConfig config = null;
    protected static ServletContext context = null;

    /**
     * Default charset name handed to the wrapper when no "encoding" init parameter is given.
     */
    private String  encoding  = "MS949";
    private int     debug = 0;

    private String WELCOME_FILES_ATTR = "org.apache.catalina.WELCOME_FILES";
    protected static String[] welcomeFiles = null;

    private String FILE_SEP = System.getProperty("file.separator");

    public void init(FilterConfig filterConfig) throws ServletException
    {
        this.config = filterConfig;
        // A missing parameter keeps its default; a "debug" that is no integer makes parseInt
        // throw, and init fails.
        if ( filterConfig.getInitParameter("encoding") != null )
            this.encoding  = filterConfig.getInitParameter("encoding");
        if ( filterConfig.getInitParameter("debug") != null )
            this.debug = Integer.parseInt(filterConfig.getInitParameter("debug"));

        this.context = filterConfig.getServletContext();

        // The container may not publish this attribute. The empty array makes the loop in doFilter
        // run zero times, so no welcome-file redirect is ever sent.
        this.welcomeFiles = (String[])context.getAttribute(WELCOME_FILES_ATTR);
        if ( welcomeFiles == null )
            welcomeFiles = new String[0];
    }

    public void destroy()
    {
        this.config = null;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
               throws IOException, ServletException
    {
        if (request instanceof HttpServletRequest)
        {
            HttpServletRequest hreq = (HttpServletRequest)request;
            String requestedURI = hreq.getRequestURI();

            // Plain ASCII URIs without escapes skip the wrapper and its decoding.
            if ( requestedURI.indexOf("%") >= 0 || hasInvalidASCII(requestedURI) )
            {
                ClueTC5RequestWrapper filteredRequest = new ClueTC5RequestWrapper(hreq, this.encoding, this.debug);

                // The wrapper's servlet path is decoded already; it finds the file on disk.
                String servletPath = filteredRequest.getServletPath();

                String realPath = context.getRealPath(servletPath);
                
                // A path with no place on disk (a packed archive) is no directory.
                File realFile = (realPath == null) ? null : new File(realPath);
                if ( realFile != null && realFile.isDirectory() )
                {
                    // a directory was requested: redirect to the first welcome file present in it
                    // The order of welcomeFiles decides priority: the first one that exists in the
                    // directory wins.
                    for ( int i = 0; i < welcomeFiles.length; i++ )
                    {
                        if ( new File(realPath+FILE_SEP+welcomeFiles[i]).exists() )
                        {
                            // For "/app/docs" holding index.jsp, the redirect goes to
                            // "/app/docs/index.jsp", and a trailing slash is not doubled. The
                            // target is built from the raw requestedURI, escapes included. A
                            // non-HTTP response gets no redirect, yet the method still returns
                            // without calling the chain.
                            if ( response instanceof HttpServletResponse )
                                if ( requestedURI.endsWith("/") )
                                    ((HttpServletResponse)response).sendRedirect(
                                            requestedURI+welcomeFiles[i]);
                                else
                                    ((HttpServletResponse)response).sendRedirect(
                                            requestedURI+"/"+welcomeFiles[i]);

                            return;
                        }
                    }
                }

                filterChain.doFilter(filteredRequest, response);
            }
            else
                filterChain.doFilter(request, response);
        }
        else
            filterChain.doFilter(request, response);
    }

    /**
     * Returns true at the first character from U+0080 to U+00FF. Characters above U+00FF do not
     * count, and an empty string gives false.
     */
    public boolean hasInvalidASCII(String src)
    {
        for ( int i = 0; i < src.length(); i++ )
        {
            char ch = src.charAt(i);

            if ( ch >= 0x80 && ch <= 0xff )
                return true;
        }

        return false;
    }
}
