/*
 * Rebuilds a readable request URI, request URL and servlet path for a request whose raw URI holds
 * escapes or characters in the 128..255 range. The constructor saves the container's values, then
 * takes one of three decoding routes: "%E"/"%e" escapes decoded as UTF-8, 128..255 characters
 * turned back into their ISO-8859-1 bytes and read as UTF-8, or, failing both, a re-read in the
 * configured encoding. In the first two routes, a U+FFFD in the result falls back to the
 * configured encoding. The servlet path is then stored as a request attribute, which
 * getServletPath reads ahead of its own field. decodeUriPath uses the same UTF-8-then-fallback
 * rule on a single path and changes no state.
 */
package kr.co.calvetec.filters.tomcat4;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**<pre>
 *
 * Servlet HttpServletRequest Wrapper class
 *
 *<pre>
 */
public class ClueTC4RequestWrapper extends HttpServletRequestWrapper {
   /**
    * The wrapped request. The parameter methods, getRequest and the attribute lookups in
    * getServletPath all go to this object.
    */
   HttpServletRequest hreq = null;

   /**
    * Returned unchanged by getInfo.
    */
   protected static final String info = "ClueTC4RequestWrapper/1.6.2";
   /**
    * "HH" is the 24-hour clock, so 13:05 prints as 13:05.
    */
   protected static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   
   // Original request information
   private String origRequestURI = null;
   private String origQueryString = null;
   private String origPathInfo = null;
   private String origPathTranslated = null;
   private String origServletPath = null;
   
   private StringBuffer origRequestURL = null;
   
   // Changed request information
   private String requestURI = null;
   /**
    * queryString, pathInfo and pathTranslated are copied from the originals and never rewritten,
    * so their getters give the container's values.
    */
   private String queryString = null;
   private String pathInfo = null;
   private String pathTranslated = null;
   private String servletPath = null;


   private StringBuffer requestURL = null;

   private String FILE_SEP = System.getProperty("file.separator");
   
   private String encoding = "MS949";
   private int debug = 0;


   /**<pre>
    * The constructor method of this wrapper class
    *</pre>
    */
   public ClueTC4RequestWrapper(HttpServletRequest hreq, String encoding, int debug) throws IOException {
      super(hreq);

      this.hreq = hreq;
      
      this.encoding = encoding;
      this.debug = debug;
      
      origRequestURI = hreq.getRequestURI();
      origQueryString = hreq.getQueryString();
      origPathInfo = hreq.getPathInfo();
      origPathTranslated = hreq.getPathTranslated();
      origServletPath = hreq.getServletPath();

      origRequestURL = hreq.getRequestURL();
      
      if(debug > 0) {
         System.out.println("origRequestURI = "+ origRequestURI);
         System.out.println("origQueryString = "+ origQueryString);
         System.out.println("origPathInfo = "+ origPathInfo);
         System.out.println("origPathTranslated = "+ origPathTranslated);
         System.out.println("origServletPath = "+ origServletPath);
         System.out.println("origRequestURL = "+ origRequestURL);
      }
      
      requestURI = origRequestURI;
      queryString = origQueryString;
      pathInfo = origPathInfo;
      pathTranslated = origPathTranslated;
      servletPath = origServletPath;
      // requestURL gets a buffer built from the original's text, so origRequestURL keeps the
      // container's value for the debug output.
      requestURL = new StringBuffer(origRequestURL.toString());
      
      // Used to derive the servlet path by stripping this prefix from the decoded URI: with
      // context "/app" and a decoded URI "/app/docs/a b.jsp", the servlet path becomes "/docs/a
      // b.jsp".
      String contextPath = hreq.getContextPath();
      
      try {
         /* "%E" / "%e" escapes are taken as percent-encoded UTF-8 */
         if(origRequestURI.indexOf("%E") >= 0 || origRequestURI.indexOf("%e") >= 0) {
            
            // URLDecoder also turns '+' into a space. A malformed escape makes it throw
            // IllegalArgumentException, which the catch below does not handle, so it leaves the
            // constructor.
            requestURI = URLDecoder.decode(origRequestURI, "UTF8");
            requestURL = new StringBuffer(URLDecoder.decode(origRequestURL.toString(), "UTF8"));
            // The container has URL-decoded the servlet path already, as ISO-8859-1.
            servletPath = new String(origServletPath.getBytes("8859_1"), "UTF8");
            
            // 서블릿경로 재계산
            // A servlet mapped by path prefix keeps its servlet path; the path info is not part of it.
            if(origPathInfo != null) {
            } else if(requestURI.startsWith(contextPath)) {
               servletPath = requestURI.substring(contextPath.length());
            
            } else if("".equals(contextPath) || "/".equals(contextPath)) {
               servletPath = requestURI;
               
            }
            
            // A U+FFFD in the UTF-8 result means the escapes were not valid UTF-8, so all three
            // values are decoded again from the originals with the configured encoding.
            if(containsFFFD(requestURI)) {
               // The fallback decodes again from the original strings, not from the UTF-8 result,
               // so no replacement characters carry over.
               requestURI = URLDecoder.decode(origRequestURI, encoding);
               requestURL = new StringBuffer(URLDecoder.decode(origRequestURL.toString(), encoding));
               // The servlet path has no escapes left, so its chars are turned back into
               // ISO-8859-1 bytes and read in the configured encoding.
               servletPath = new String(origServletPath.getBytes("8859_1"), encoding);

               // 서블릿경로 재계산
               if(origPathInfo != null) {
               } else if(requestURI.startsWith(contextPath)) {
                  servletPath = requestURI.substring(contextPath.length());
               } else if("".equals(contextPath) || "/".equals(contextPath)) {
                  servletPath = requestURI;
               }
            }

            if(debug > 0) {
               Date date = new GregorianCalendar().getTime();
               String addr = this.getRemoteAddr();
               // The formatter is one static instance shared by every request, and
               // SimpleDateFormat keeps mutable state, so each format call holds its lock.
               synchronized(sdf) {
                  System.out.println("Conneted from "+ addr +" at time "+ sdf.format(date));
               }
               System.out.println("    "+ origRequestURI + " is mapped to "+ requestURI);

               if(debug > 1) {
                  System.out.println("    "+ origRequestURL + " is mapped to "+ requestURL);

                  if(debug > 2) {
                     System.out.println("    the requested servlet path is "+ servletPath);
                  }
               }
            }

         } else {
            // URI 에 128~255 범위의 문자가 있으면...
            if(hasInvalidASCII(origRequestURI)) {
               // Each char in 0..255 is one byte in ISO-8859-1, so getBytes recovers the bytes the
               // container read, and the UTF-8 constructor reassembles multi-byte characters from
               // them.
               requestURI = new String(origRequestURI.getBytes("8859_1"), "UTF8");
               servletPath = new String(origServletPath.getBytes("8859_1"), "UTF8");
               
               if(containsFFFD(requestURI)) {
                  requestURI = new String(origRequestURI.getBytes("8859_1"), encoding);
                  servletPath = new String(origServletPath.getBytes("8859_1"), encoding);
                  if(debug > 5) {
                     System.out.println("  (Step-1) requestURI = "+ requestURI);
                     System.out.println("  (Step-1) servletPath = "+ servletPath);
                  }
               }
               
               // After the bytes are recovered, any remaining '%' or '+' in the URI is URL-decoded
               // with the configured encoding; '+' becomes a space. The servlet path holds no
               // escapes: the container decoded them.
               if(requestURI.indexOf("%") >= 0 || requestURI.indexOf("+") >= 0) {
                  // This runs after the byte recovery, so escapes are decoded into characters of
                  // the configured encoding and not into Latin-1 characters.
                  requestURI = URLDecoder.decode(requestURI, encoding);
                  if(debug > 5) {
                     System.out.println("    (Step-2) requestURI = "+ requestURI);
                     System.out.println("    (Step-2) servletPath = "+ servletPath);
                  }
               }
               
               // 서블릿경로 재계산
               if(origPathInfo != null) {
               } else if(requestURI.startsWith(contextPath)) {
                  // Uses the fully decoded URI, so the servlet path matches what getRequestURI
                  // returns, minus the context path.
                  servletPath = requestURI.substring(contextPath.length());
                  
               } else if("".equals(contextPath) || "/".equals(contextPath)) {
                  servletPath = requestURI;
                  
               }
               
               if(debug > 5) {
                  System.out.println("      (Step-3) requestURI = "+ requestURI);
                  System.out.println("      (Step-3) servletPath = "+ servletPath);
                  
               }
               
               if(debug > 0) {
                  /* debug-1 */
                  Date date = new GregorianCalendar().getTime();
                  String addr = this.getRemoteAddr();
                  synchronized(sdf) {
                     System.out.println("Conneted from "+ addr +" at time "+ sdf.format(date));
                  }
                  System.out.println("    "+ origRequestURI + " is mapped to "+ requestURI);
                  
                  if(debug > 1) {
                     /* debug-2 */
                     System.out.println("    "+ origRequestURL + " is mapped to "+ requestURL);
                     
                     if(debug > 2) {
                        /* debug-3 */
                        System.out.println("    the requested servlet path is "+ servletPath);
                     }
                  }
               }
               
            } else {
               /* 설정된 encoding 으로 재해석 */
               requestURI = new String(origRequestURI.getBytes("8859_1"), encoding);
               // With no "%E" escapes and no 128..255 chars, this re-reads the bytes in the
               // configured encoding. This branch and the %E branch are the only ones that change
               // requestURL.
               requestURL = new StringBuffer(new String(origRequestURL.toString().getBytes("8859_1"), encoding));
               // Only the chars are re-read here; the escapes still in requestURI are handled
               // next.
               servletPath = new String(origServletPath.getBytes("8859_1"), encoding);
               
               // The escapes that remain in the URI are URL-decoded with the configured encoding.
               if(requestURI.indexOf("%") >= 0 || requestURI.indexOf("+") >= 0) {
                  requestURI = URLDecoder.decode(requestURI, encoding);
               }
               
               // 서블릿경로 재계산
               if(origPathInfo != null) {
               } else if(requestURI.startsWith(contextPath)) {
                  servletPath = requestURI.substring(contextPath.length());
                  
               } else if("".equals(contextPath) || "/".equals(contextPath)) {
                  servletPath = requestURI;
                  
               }
               
               if(debug > 0) {
                  Date date = new GregorianCalendar().getTime();
                  String addr = this.getRemoteAddr();
                  synchronized(sdf) {
                     System.out.println("Conneted from "+ addr +" at time "+ sdf.format(date));
                  }
                  System.out.println("    "+ origRequestURI + " is mapped to "+ requestURI);
                  
                  if(debug > 1) {
                     System.out.println("    "+ origRequestURL + " is mapped to "+ requestURL);
                     
                     if(debug > 2) {
                        System.out.println("    the requested servlet path is "+ servletPath);
                     }
                  }
               }
            }
         }

         // Set on the wrapped request, so getServletPath returns this value first. If an
         // UnsupportedEncodingException skips this line, getServletPath falls through to the
         // forward request URI attribute, which the filter sets to the decoded URI.
         this.hreq.setAttribute("javax.servlet.include.servlet_path", servletPath);
         
         if(debug > 3) {
            try {
               // Throwing and catching a fresh exception captures the current call stack, which is
               // printed one frame per line. The finally block prints "Done!!" after the trace.
               throw new Exception();
            
            } catch (Exception e) {
               StackTraceElement[] ste = e.getStackTrace();
               for(int i = 0; i < ste.length; i++) {
                  System.out.println("  "+ i +" : "+ ste[i]);
               }
            } finally {
               System.out.println("Done!!");
            }
         }

      } catch (UnsupportedEncodingException e) {
         // The fields keep whatever values were assigned before the failing conversion, and the
         // servlet path attribute is not set.
         System.out.println(e.getMessage());
      }
   }

   /**
    * Prints each char's code in hex followed by ", ", then ends the line. For example, "Aé" prints
    * "41, e9, ".
    */
   private void printChars(String str) {
      for(int i = 0; i < str.length(); i++) {
         System.out.print(Integer.toHexString(str.charAt(i)) + ", ");
      }

      System.out.println();
   }
   
   /**
    * The filter calls this on the raw URI before checking paths and looking for welcome files. Any
    * '%' here triggers URL decoding, not only "%E"/"%e" as in the constructor. With no '%' and no
    * 128..255 chars, the input comes back unchanged. If an encoding is unsupported, the last value
    * assigned is returned.
    */
   protected String decodeUriPath(String pathStr, String encoding) {
      String path = pathStr;
      
      try {
         if(path.indexOf("%") >= 0) {
            // Path including '%'
            path = URLDecoder.decode(pathStr, "UTF8");
            if(containsFFFD(path)) {
               path = URLDecoder.decode(pathStr, encoding);
            }

         } else {
            // path 에 128~255 범위의 문자가 있으면...
            if(hasInvalidASCII(pathStr)) {
               path = new String(pathStr.getBytes("8859_1"), "UTF8");
               if(containsFFFD(path)) {
                  path = new String(pathStr.getBytes("8859_1"), encoding);
               }
            }

         }

      } catch(UnsupportedEncodingException e) {
         System.out.println(e.getMessage());

      }

      return path;
   }

   private boolean containsFFFD(String str) {
      for(int i = 0; i < str.length(); i++) {
         // 65533 is U+FFFD, the replacement character Java's decoders put in place of byte
         // sequences that are malformed for the chosen charset.
         if(str.charAt(i) == 65533) return true;
      }

      return false;
   }

   /**
    * Same test as the filter's public method: true as soon as one char falls in 128..255. An empty
    * string gives false.
    */
   private boolean hasInvalidASCII(String str) {
      for (int i = 0; i < str.length(); i++) {
         char ch = str.charAt(i);
         // 128~255 : non-ASCII Latin-1 range
         if (ch >= 128 && ch <= 255) return true;
      }
      
      return false;
   }
   
   // Form data methods
   public Enumeration getParameterNames() {
      // Parameters come straight from the wrapped request, so the URI decoding in this class never
      // touches parameter names or values.
      return this.hreq.getParameterNames();
   }
   
   public String getParameter(String name) {
      return this.hreq.getParameter(name);
   }
   
   public String[] getParameterValues(String name) {
      return this.hreq.getParameterValues(name);
   }
   
   // Form data Maps
   public Map getParameterMap() {
      // A new map is built on each call from the current names, each mapped to the wrapped
      // request's values array for that name.
      Map map = new HashMap();
      
      Enumeration names = this.getParameterNames();
      while(names.hasMoreElements()) {
         String name = (String)names.nextElement();
         
         map.put(name, this.hreq.getParameterValues(name));
      }
      
      return map;

   }
   
   // Client request methods
   /**
    * Return the request used.
    */
   public ServletRequest getRequest() {
      return this.hreq;
   }

   public String getPathInfo() {
      return pathInfo;
   }
   
   public String getPathTranslated() {
      return pathTranslated;
   }
   
   public String getQueryString() {
      return queryString;
   }
   
   public String getRequestURI() {
      return requestURI;
   }
   
   public StringBuffer getRequestURL() {
      return requestURL;
   }
   
   public ServletContext getServletContext() {
      // The filter's static context, which stays null until the filter's init has run.
      return ClueTC4RequestFilter.context;
   }
   
   /**
    * The lookup order is the include servlet path attribute set by the constructor, then the
    * forward request URI attribute, then the decoded field. Both attributes live on the wrapped
    * request, so other code that sets them there changes what this returns.
    */
   public synchronized  String getServletPath() {
      String servletPath = null;
      
      servletPath = (String) this.hreq.getAttribute("javax.servlet.include.servlet_path");
      if(servletPath != null) {
         return servletPath;
      }
      
      servletPath = (String) this.hreq.getAttribute("javax.servlet.forward.request_uri");
      if(servletPath != null) {
         return servletPath;
      }
      
      return this.servletPath;
   }
   
   /**
    * Return descriptive information about this Request implementation and
    * the corresponding version number, in the format
    * <code>&lt;description&gt;/&lt;version&gt;</code>.
    */
   public String getInfo() {
       return (info);
   }
}
