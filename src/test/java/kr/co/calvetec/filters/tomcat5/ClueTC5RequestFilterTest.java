/*
 * Tests the Tomcat 5 request filter using the request, passed, trace and parameter helpers from
 * the Tomcat 4 test. Korean names escaped as UTF-8 or MS949 must reach the chain wrapped, with the
 * URI and servlet path decoded, while plain ASCII and non-HTTP requests pass unwrapped. Unlike the
 * Tomcat 4 filter, this one passes on a path that decodes to a dot segment instead of refusing it.
 * Before each test, init binds the filter to a mock context whose real paths lie in a temporary
 * folder.
 */
package kr.co.calvetec.filters.tomcat5;

import static kr.co.calvetec.filters.tomcat4.ClueTC4RequestFilterTest.assertParametersAreTheWrappedRequests;
import static kr.co.calvetec.filters.tomcat4.ClueTC4RequestFilterTest.passed;
import static kr.co.calvetec.filters.tomcat4.ClueTC4RequestFilterTest.request;
import static kr.co.calvetec.filters.tomcat4.ClueTC4RequestFilterTest.traceAtHalfPastThree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;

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

public class ClueTC5RequestFilterTest
{
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private final ClueTC5RequestFilter filter = new ClueTC5RequestFilter();
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterConfig config = mock(FilterConfig.class);

    @Before
    public void init() throws Exception
    {
        ServletContext context = mock(ServletContext.class);
        // The two welcome files are listed in order, and the tests create only index.html, so a
        // redirect to it shows the filter skipping an index.jsp that does not exist.
        when(context.getAttribute("org.apache.catalina.WELCOME_FILES")).thenReturn(new String[] {"index.jsp", "index.html"});
        // A real path is the temporary folder's path followed by the request path, so folders made
        // with newFolder turn a request path into a directory.
        when(context.getRealPath(anyString())).thenAnswer(i -> root.getRoot().getPath() + i.getArgument(0));
        when(config.getServletContext()).thenReturn(context);
        // MS949 is the encoding the tests expect when escapes are not valid UTF-8, and debug "0"
        // keeps the trace off.
        when(config.getInitParameter("encoding")).thenReturn("MS949");
        when(config.getInitParameter("debug")).thenReturn("0");
        filter.init(config);
    }

    @Test
    public void koreanNameSentAsUtf8OrMs949EscapesReachesTheChainDecoded() throws Exception
    {
        HttpServletRequest utf8 = passed(filter, request("/tc5/%EB%AC%B8%EC%84%9C.txt"));
        assertEquals("/tc5/문서.txt", utf8.getRequestURI());
        assertEquals("/tc5/문서.txt", utf8.getServletPath());

        // These escapes are not valid UTF-8, so they are decoded with MS949 and must give the same
        // name as the UTF-8 form.
        HttpServletRequest ms949 = passed(filter, request("/tc5/%B9%AE%BC%AD.txt"));
        assertEquals("/tc5/문서.txt", ms949.getRequestURI());
        assertEquals("/tc5/문서.txt", ms949.getServletPath());
    }

    @Test
    public void directoryIsRedirectedToItsFirstExistingWelcomeFile() throws Exception
    {
        new File(root.newFolder("tc5", "한글"), "index.html").createNewFile();
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request("/tc5/%ED%95%9C%EA%B8%80"), response, chain);
        // The redirect keeps the escaped URI as sent and adds a slash and the first welcome file
        // that exists on disk.
        verify(response).sendRedirect("/tc5/%ED%95%9C%EA%B8%80/index.html");
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void pathDecodingToDotSegmentKeepsItsOriginalUriAndServletPath() throws Exception
    {
        HttpServletRequest req = request("/tc5/a/%2e%2e/b.txt");
        // This is the container's normalised servlet path for the dot-segment URI.
        when(req.getServletPath()).thenReturn("/tc5/b.txt");
        HttpServletRequest wrapper = passed(filter, req);
        // The request is still wrapped, but it reports the URI as sent and the container's servlet
        // path, where the Tomcat 4 filter would answer 400.
        assertEquals("/tc5/a/%2e%2e/b.txt", wrapper.getRequestURI());
        assertEquals("/tc5/b.txt", wrapper.getServletPath());
    }

    @Test
    public void plainAsciiAndNonHttpRequestsReachTheChainUnwrapped() throws Exception
    {
        HttpServletRequest plain = request("/tc5/index.html");
        // assertSame shows that no wrapper is made when there is nothing to decode.
        assertSame(plain, passed(filter, plain));
        ServletRequest other = mock(ServletRequest.class);
        assertSame(other, passed(filter, other));
    }

    @Test
    public void parametersAreTheWrappedRequests() throws Exception
    {
        assertParametersAreTheWrappedRequests(filter, request("/tc5/%EB%AC%B8%EC%84%9C.txt"));
    }

    @Test
    public void malformedUtf8FallsBackToTheConfiguredEncoding() throws Exception
    {
        // Bytes that are not valid UTF-8 fall back to MS949 in both the URI and the servlet path.
        HttpServletRequest req = passed(filter, request("/tc5/%BA%B8%B1%E2.jsp"));
        assertEquals("/tc5/보기.jsp", req.getRequestURI());
        assertEquals("/tc5/보기.jsp", req.getServletPath());
    }

    @Test
    public void nameWithAPercentSignIsDecodedOnce() throws Exception
    {
        HttpServletRequest ms949 = passed(filter, request("/tc5/100%25.txt"));
        // "100%25" must become "100%"; decoding it twice would treat the lone "%" as the start of
        // a new escape.
        assertEquals("/tc5/100%.txt", ms949.getServletPath());
        HttpServletRequest utf8 = passed(filter, request("/tc5/%EB%AC%B8100%25.txt"));
        assertEquals("/tc5/문100%.txt", utf8.getServletPath());
    }

    @Test
    public void debugTracePrintsTheTwentyFourHourClock() throws Exception
    {
        when(config.getInitParameter("debug")).thenReturn("1");
        // Initialising again with debug "1" turns on the trace printing for this test only.
        filter.init(config);
        String trace = traceAtHalfPastThree(ClueTC5RequestWrapper.sdf, () -> passed(filter, request("/tc5/%EB%AC%B8%EC%84%9C.txt")));
        // Matching "15:3" allows the clock to move on a few minutes during the call; a 12-hour
        // format would print 03 and fail.
        assertTrue(trace, trace.matches("(?s).* at time \\d{4}-\\d\\d-\\d\\d 15:3.*"));
    }
}
