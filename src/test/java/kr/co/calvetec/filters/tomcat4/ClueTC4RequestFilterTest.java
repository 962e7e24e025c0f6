/*
 * Tests the Tomcat 4 request filter with Mockito mocks. Requests whose paths carry Korean names,
 * escaped as UTF-8 or MS949 or sent as raw bytes, must reach the chain wrapped, with the URI and
 * servlet path decoded. Plain ASCII and non-HTTP requests must pass unwrapped. Before each test,
 * init binds the filter to a mock servlet context whose real paths lie in a temporary folder, so a
 * test makes a request path a directory by creating folders there. The static helpers request,
 * traceAtHalfPastThree, passed and assertParametersAreTheWrappedRequests are reused by the Tomcat
 * 5 test.
 */
package kr.co.calvetec.filters.tomcat4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

public class ClueTC4RequestFilterTest {
   @Rule
   public TemporaryFolder root = new TemporaryFolder();

   private final ClueTC4RequestFilter filter = new ClueTC4RequestFilter();
   private final HttpServletResponse response = mock(HttpServletResponse.class);
   private final FilterChain chain = mock(FilterChain.class);
   private final FilterConfig config = mock(FilterConfig.class);

   @Before
   public void init() throws Exception {
      ServletContext context = mock(ServletContext.class);
      // The filter reads the welcome-file list under this Tomcat context attribute name; with a
      // single entry, a directory redirect can only end in index.html.
      when(context.getAttribute("org.apache.catalina.WELCOME_FILES")).thenReturn(new String[] {"index.html"});
      // A real path is the temporary folder's path followed by the request path, so a request for
      // "/tc4/한글" maps to the tc4/한글 subfolder that a test creates with newFolder.
      when(context.getRealPath(anyString())).thenAnswer(i -> root.getRoot().getPath() + i.getArgument(0));
      when(config.getServletContext()).thenReturn(context);
      // MS949 is the encoding the tests expect when escapes are not valid UTF-8, and debug "0"
      // keeps the trace off unless a test initialises the filter again.
      when(config.getInitParameter("encoding")).thenReturn("MS949");
      when(config.getInitParameter("debug")).thenReturn("0");
      filter.init(config);
   }

   /** A request as Tomcat hands it on: the URI as sent, the servlet path decoded as ISO-8859-1. */
   public static HttpServletRequest request(String uri) throws Exception {
      HttpServletRequest req = mock(HttpServletRequest.class);
      Map<String, Object> attributes = new HashMap<>();
      when(req.getRequestURI()).thenReturn(uri);
      // Decoding as ISO-8859-1 turns each escaped byte into one char, the same way the container
      // fills the servlet path for non-ASCII names.
      when(req.getServletPath()).thenReturn(URLDecoder.decode(uri, "ISO-8859-1"));
      when(req.getContextPath()).thenReturn("");
      when(req.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8080" + uri));
      // Attributes are backed by a real map, so whatever the filter stores with setAttribute can
      // be read back through getAttribute.
      when(req.getAttribute(anyString())).thenAnswer(i -> attributes.get(i.getArgument(0)));
      doAnswer(i -> attributes.put(i.getArgument(0), i.getArgument(1))).when(req).setAttribute(anyString(), any());
      return req;
   }

   /** What a request prints while the clock reads 15:30 in the trace's time zone. */
   public static String traceAtHalfPastThree(SimpleDateFormat sdf, Callable<?> request) throws Exception {
      TimeZone zone = sdf.getTimeZone();
      PrintStream out = System.out;
      ByteArrayOutputStream trace = new ByteArrayOutputStream();
      // The offset makes the zone's clock read 15:30 now: 55800000 ms is 15.5 hours, minus the
      // milliseconds already past in the UTC day, wrapped into one day. At 10:00 UTC that gives
      // 19800000 (+5:30). At 20:00 UTC the raw -16200000 becomes 70200000 (+19:30) after adding
      // 86400000, because Java's remainder of a negative number stays negative.
      sdf.setTimeZone(new SimpleTimeZone((int) ((55800000L - System.currentTimeMillis() % 86400000L + 86400000L) % 86400000L), "15:30"));
      // System.out is swapped for a buffer to capture the debug printing; the finally block
      // restores the stream and the formatter's zone even if the request throws.
      System.setOut(new PrintStream(trace, true, "UTF-8"));
      try {
         request.call();
      } finally {
         System.setOut(out);
         sdf.setTimeZone(zone);
      }
      return trace.toString("UTF-8");
   }

   /** What the filter hands on to the chain. */
   @SuppressWarnings("unchecked")
   public static <T> T passed(Filter filter, ServletRequest req) throws Exception {
      FilterChain chain = mock(FilterChain.class);
      filter.doFilter(req, mock(HttpServletResponse.class), chain);
      ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
      // Verifying a single chain call makes the test fail if the filter redirected or refused the
      // request instead of passing it on.
      verify(chain).doFilter(passed.capture(), any());
      return (T) passed.getValue();
   }

   @Test
   public void koreanNameSentAsUtf8EscapesOrRawMs949BytesReachesTheChainDecoded() throws Exception {
      HttpServletRequest utf8 = passed(filter, request("/tc4/%EB%AC%B8%EC%84%9C.txt"));
      assertEquals("/tc4/문서.txt", utf8.getRequestURI());
      assertEquals("/tc4/문서.txt", utf8.getServletPath());

      // Each char here stands for one raw MS949 byte, the way an ISO-8859-1 reading of an
      // unescaped URI presents it.
      HttpServletRequest raw = passed(filter, request("/tc4/\u00B9\u00AE\u00BC\u00AD.txt"));
      assertEquals("/tc4/문서.txt", raw.getRequestURI());
      assertEquals("/tc4/문서.txt", raw.getServletPath());
   }

   @Test
   public void directoryUnderTheContextPathIsRedirectedToItsWelcomeFileWithTheQueryString() throws Exception {
      new File(root.newFolder("tc4", "한글"), "index.html").createNewFile();
      HttpServletRequest req = request("/app/tc4/%ED%95%9C%EA%B8%80");
      when(req.getContextPath()).thenReturn("/app");
      when(req.getQueryString()).thenReturn("a=1");
      filter.doFilter(req, response, chain);
      // The redirect keeps the URI as sent, with its context path and escapes, and adds a slash,
      // the welcome file and then "?" with the query string.
      verify(response).sendRedirect("/app/tc4/%ED%95%9C%EA%B8%80/index.html?a=1");
      verify(chain, never()).doFilter(any(), any());
   }

   @Test
   public void pathWithNoPlaceOnDiskReachesTheChain() throws Exception {
      // init stored the mock context in this static field, so restubbing it here makes every
      // real-path lookup in this test return null.
      when(ClueTC4RequestFilter.context.getRealPath(anyString())).thenReturn(null);
      passed(filter, request("/tc4/%ED%95%9C%EA%B8%80/"));
   }

   @Test
   public void servletMappedByPrefixKeepsItsServletPathApartFromThePathInfo() throws Exception {
      HttpServletRequest req = request("/tc4/svc/%ED%95%9C");
      // Under a prefix mapping the container splits the path: the servlet path stays ASCII and the
      // path info holds the escaped bytes read as ISO-8859-1.
      when(req.getServletPath()).thenReturn("/tc4/svc");
      when(req.getPathInfo()).thenReturn("/\u00ED\u0095\u009C");
      assertEquals("/tc4/svc", ClueTC4RequestFilterTest.<HttpServletRequest>passed(filter, req).getServletPath());
   }

   @Test
   public void pathDecodingToParentSegmentIsRefused() throws Exception {
      HttpServletRequest req = request("/tc4/a/%2E%2E/x");
      // This is the container's normalised servlet path; because the raw URI decodes to a parent
      // segment, the filter must answer 400 rather than pass the request on.
      when(req.getServletPath()).thenReturn("/tc4/x");
      filter.doFilter(req, response, chain);
      verify(response).sendError(400);
      verify(chain, never()).doFilter(any(), any());
   }

   @Test
   public void plainAsciiAndNonHttpRequestsReachTheChainUnwrapped() throws Exception {
      HttpServletRequest plain = request("/tc4/index.html");
      // assertSame shows that no wrapper is made when there is nothing to decode.
      assertSame(plain, passed(filter, plain));
      ServletRequest other = mock(ServletRequest.class);
      assertSame(other, passed(filter, other));
   }

   @Test
   public void parametersAreTheWrappedRequests() throws Exception {
      assertParametersAreTheWrappedRequests(filter, request("/tc4/%EB%AC%B8%EC%84%9C.txt"));
   }

   /** Gives the request a parameter "a" and checks that what reaches the chain reads it. */
   public static void assertParametersAreTheWrappedRequests(Filter filter, HttpServletRequest req) throws Exception {
      String[] values = {"1", "2"};
      // thenAnswer builds a new enumeration on each call, since an enumeration can be read only
      // once.
      when(req.getParameterNames()).thenAnswer(i -> Collections.enumeration(Collections.singleton("a")));
      when(req.getParameter("a")).thenReturn("1");
      when(req.getParameterValues("a")).thenReturn(values);
      HttpServletRequest wrapper = passed(filter, req);
      assertEquals("1", wrapper.getParameter("a"));
      // assertSame requires the wrapper to return the underlying array itself, not a copy.
      assertSame(values, wrapper.getParameterValues("a"));
      assertEquals(Collections.singletonMap("a", values), wrapper.getParameterMap());
      assertEquals("a", wrapper.getParameterNames().nextElement());
   }

   @Test
   public void ms949EscapesAreDecodedWithTheConfiguredEncoding() throws Exception {
      HttpServletRequest req = passed(filter, request("/tc4/%B9%AE%BC%AD.txt"));
      assertEquals("/tc4/문서.txt", req.getRequestURI());
      assertEquals("/tc4/문서.txt", req.getServletPath());
   }

   @Test
   public void nameWithAPercentSignIsDecodedOnce() throws Exception {
      // "100%25" must become "100%"; a second decoding pass would treat the lone "%" as the start
      // of a new escape.
      assertEquals("/tc4/100%.txt", ClueTC4RequestFilterTest.<HttpServletRequest>passed(filter, request("/tc4/100%25.txt")).getServletPath());
      assertEquals("/tc4/문100%.txt", ClueTC4RequestFilterTest.<HttpServletRequest>passed(filter, request("/tc4/%EB%AC%B8100%25.txt")).getServletPath());
   }

   @Test
   public void malformedUtf8FallsBackToTheConfiguredEncoding() throws Exception {
      // These bytes are not valid UTF-8, so the name is decoded with MS949; the redirect below
      // keeps the escapes exactly as they were sent.
      assertEquals("/tc4/보기.jsp", ClueTC4RequestFilterTest.<HttpServletRequest>passed(filter, request("/tc4/%BA%B8%B1%E2.jsp")).getRequestURI());
      new File(root.newFolder("tc4", "한글"), "index.html").createNewFile();
      filter.doFilter(request("/tc4/%C7%D1%B1%DB/"), response, chain);
      verify(response).sendRedirect("/tc4/%C7%D1%B1%DB/index.html");
   }

   @Test
   public void debugTracePrintsTheTwentyFourHourClock() throws Exception {
      when(config.getInitParameter("debug")).thenReturn("1");
      // Initialising again with debug "1" turns on the trace printing that the next call captures.
      filter.init(config);
      String trace = traceAtHalfPastThree(ClueTC4RequestWrapper.sdf, () -> passed(filter, request("/tc4/%EB%AC%B8%EC%84%9C.txt")));
      // Matching "15:3" instead of "15:30" allows the clock to move on a few minutes during the
      // call; a 12-hour format would print 03 and fail.
      assertTrue(trace, trace.matches("(?s).* at time \\d{4}-\\d\\d-\\d\\d 15:3.*"));
   }
}
