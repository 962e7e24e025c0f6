package kr.co.calvetec.filters.tomcat4;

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

/**<pre>
 *
 * Servlet Filter implementation class ClueTC4RequestFilter
 *
 *<pre>
 */
public class ClueTC4RequestFilter implements Filter {
   
   /**
    * These are static, so every instance shares the last init's values. The wrapper reads context
    * from here.
    */
   protected static FilterConfig config = null;
   protected static ServletContext context = null;
   
   private String encoding = "MS949";
   private int debug = 0;

   private String WELCOME_FILES_ATTR = "org.apache.catalina.WELCOME_FILES";
   protected static String[] welcomeFiles = null;

   private String FILE_SEP = System.getProperty("file.separator");
   
   public ClueTC4RequestFilter() {
   
   }
   
   public void init(FilterConfig config) throws ServletException {
      ClueTC4RequestFilter.config = config;
      
      // A missing parameter keeps its default; a non-numeric "debug" makes parseInt throw
      // NumberFormatException, failing init.
      if(config.getInitParameter("encoding") != null) encoding = config.getInitParameter("encoding");
      if(config.getInitParameter("debug") != null) debug = Integer.parseInt(config.getInitParameter("debug"));
      
      context = config.getServletContext();

      welcomeFiles = (String[])context.getAttribute(WELCOME_FILES_ATTR);
      // If the container supplies no welcome list, directory requests are never redirected and go
      // down the chain.
      if(welcomeFiles == null) welcomeFiles = new String[0];
   }
   
   public void destroy() {
      config = null;
   }
   
   /**
    * Wraps requests whose URI contains escapes or non-ASCII characters,
    * and redirects directory requests to an existing welcome file.
    *
    * @param request The servlet request we are processing
    * @param response The servlet response we are creating
    * @param chain The filter chain we are processing
    *
    * @exception IOException if an input/output error occurs
    * @exception ServletException if a servlet error occurs
    */
   public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
   throws IOException, ServletException {

      if (!(request instanceof HttpServletRequest)) {
         // Request must be an HttpServletRequest to be filtered
         chain.doFilter(request, response);
         return;
      }

      HttpServletRequest hreq = (HttpServletRequest) request;

      /**<pre>
       * 실제 한글 처리를 하는 부분
       *</pre>
       */
      String reqURI = hreq.getRequestURI();
      
      // Only URIs with a '%' escape or a char in 128..255 are wrapped; plain ASCII URIs pass
      // through untouched.
      if(reqURI.indexOf("%") >= 0 || hasInvalidASCII(reqURI)) {

         ClueTC4RequestWrapper filteredRequest = new ClueTC4RequestWrapper(hreq, encoding, debug);

         String decodedURI = filteredRequest.decodeUriPath(reqURI, encoding);

         // The raw decoded URI and the wrapper's URI and servlet path are all checked. A ".."
         // segment or NUL in any of them gets a 400 for HTTP responses; the chain is never called.
         if(!isNormalizedPath(decodedURI)
               || !isNormalizedPath(filteredRequest.getRequestURI())
               || !isNormalizedPath(filteredRequest.getServletPath())) {
            if(response instanceof HttpServletResponse) {
               ((HttpServletResponse)response).sendError(HttpServletResponse.SC_BAD_REQUEST);
            }
            return;
         }

         // The path on disk is the one inside the web application, without the context path.
         String realPath = context.getRealPath(decodedURI.substring(hreq.getContextPath().length()));

         boolean welcomeFound = false;
         String welcome = null;
         // The first name in welcomeFiles order that exists wins. The redirect reattaches any
         // non-empty query string and ends processing here. A path with no place on disk (a packed
         // archive) is no directory.
         if(realPath != null && new File(realPath).isDirectory()) {
            for(int i = 0; i < welcomeFiles.length; i++) {
               if(new File(realPath+FILE_SEP+welcomeFiles[i]).exists()) {
                  // the redirect target keeps the original (still encoded) URI
                  if(reqURI.endsWith("/")) 
                     welcome = reqURI + welcomeFiles[i];
                  else
                     welcome = reqURI + "/" + welcomeFiles[i];

                  welcomeFound = true;
                  System.out.println(" (1) welcome = "+ welcome);
                  break;
               }
            }
         }

         if(welcomeFound) {

            if(response instanceof HttpServletResponse) {
               System.out.println(" (2) welcome = "+ welcome);

               String qryStr = hreq.getQueryString();

               if(qryStr != null && qryStr.length() != 0) {
                  ((HttpServletResponse)response).sendRedirect(welcome +"?"+ qryStr);
               } else {
                  ((HttpServletResponse)response).sendRedirect(welcome);
               }
            }

            return;
         }

         String userPath = filteredRequest.getRequestURI();

         // The wrapper's getServletPath falls back to forward.request_uri, so these attributes
         // carry the decoded path downstream.
         filteredRequest.setAttribute("javax.servlet.include.request_uri", userPath);
         filteredRequest.setAttribute("javax.servlet.forward.servlet_path", userPath);
         filteredRequest.setAttribute("javax.servlet.forward.request_uri", userPath);

         // Pass control on to the next filter
         chain.doFilter(filteredRequest, response);

      } else {
         // Pass control on to the next filter
         chain.doFilter(request, response);

      }
   }
   /**
    * Returns false if the decoded path contains a parent directory segment
    * or a NUL character.
    */
   private static boolean isNormalizedPath(String path) {
      // A null path counts as normalized.
      if(path == null) return true;
      if(path.indexOf('\0') >= 0) return false;
      // Wrapping in slashes and mapping backslashes to slashes catches ".." at the start, middle
      // or end. For example, "a\..\b" becomes "/a/../b/" and ".." becomes "/../".
      String p = "/" + path.replace('\\', '/') + "/";
      return p.indexOf("/../") < 0;
   }

   /**
    * Check ASCII chars.
    */
   public boolean hasInvalidASCII(String str) {
      char ch;
      for (int i = 0; i < str.length(); i++) {
         ch = str.charAt(i);
         // 128~255 : non-ASCII Latin-1 range
         if (ch >= 128 && ch <= 255) {
            return true;
         }
      }
      return false;
   }
}
