/*
 * Tests both ends of client IP propagation: the servlet filter that fills the request slots, and
 * the Feign interceptor that writes X-Forwarded-For on outgoing calls. The tests change
 * thread-locals and the Spring request context on the shared test thread. The AfterEach hook
 * resets the context and both client IP slots so nothing leaks into the next test.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import feign.RequestTemplate;

class LoadBalancerClientIpTest {

	@AfterEach
	void clear() {
		RequestContextHolder.resetRequestAttributes();
		LoadBalancerRequestUtil.LOCAL_CLIENT_IP.remove();
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.remove();
	}

	@Test
	void filterTakesFirstForwardedAddressElseRemoteAddressAndClearsAfter() throws Exception {
		// The chain records the slot values while it runs inside the filter, because after
		// doFilter returns the slots must already be empty.
		List<String> seen = new ArrayList<>();
		FilterChain chain = (request, response) -> {
			seen.add(LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.get());
			seen.add(LoadBalancerRequestUtil.SLOCAL_URL.get());
		};
		MockHttpServletRequest forwarded = new MockHttpServletRequest("GET", "/a");
		forwarded.addHeader("X-Forwarded-For", "192.0.2.3, 192.0.2.1");
		new LoadBalancerClientIpFilter().doFilter(forwarded, new MockHttpServletResponse(), chain);

		MockHttpServletRequest direct = new MockHttpServletRequest("GET", "/b");
		direct.setRemoteAddr("192.0.2.5");
		// This chain records like the first one and then throws, to show that the slots are
		// cleared on failure as well.
		FilterChain failing = (request, response) -> {
			chain.doFilter(request, response);
			throw new ServletException("boom");
		};
		assertThatThrownBy(() -> new LoadBalancerClientIpFilter().doFilter(direct, new MockHttpServletResponse(), failing)).hasMessage("boom");

		assertThat(seen).containsExactly("192.0.2.3", "/a", "192.0.2.5", "/b");
		assertThat(LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.get()).isNull();
		assertThat(LoadBalancerRequestUtil.SLOCAL_URL.get()).isNull();
	}

	@Test
	void interceptorSendsRequestClientIpElseThreadClientIp() {
		LoadBalancerClientIpFeignRequestInterceptor interceptor = new LoadBalancerClientIpFeignRequestInterceptor();
		// Each slot holds a different address, so each assertion shows which source the
		// interceptor used.
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.set("192.0.2.3");
		LoadBalancerRequestUtil.LOCAL_CLIENT_IP.set("192.0.2.7");
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
		RequestTemplate inRequest = new RequestTemplate();
		interceptor.apply(inRequest);
		RequestContextHolder.resetRequestAttributes();
		RequestTemplate offRequest = new RequestTemplate();
		interceptor.apply(offRequest);

		assertThat(inRequest.headers().get("X-Forwarded-For")).containsExactly("192.0.2.3");
		assertThat(offRequest.headers().get("X-Forwarded-For")).containsExactly("192.0.2.7");
	}
}
