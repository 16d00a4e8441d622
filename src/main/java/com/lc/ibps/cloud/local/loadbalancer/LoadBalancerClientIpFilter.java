/*
 * Puts each servlet request's client address and URI into thread-bound slots of
 * LoadBalancerRequestUtil while the filter chain runs, then clears them. The client address is the
 * first entry of a non-blank X-Forwarded-For header, or else the socket's remote address.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取客户端IP：优先取上游透传的 X-Forwarded-For 第一个地址，否则取请求来源地址
 */
public class LoadBalancerClientIpFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String forwardedFor = httpRequest.getHeader("X-Forwarded-For");
		String clientIp = StringUtils.isNotBlank(forwardedFor) ? forwardedFor.split(",")[0].trim() : httpRequest.getRemoteAddr();
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.set(clientIp);
		LoadBalancerRequestUtil.SLOCAL_URL.set(httpRequest.getRequestURI());
		try {
			chain.doFilter(request, response);
		} finally {
			// The slots are removed in finally, even when the chain throws, so a pooled container
			// thread never carries one request's values into the next.
			LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.remove();
			LoadBalancerRequestUtil.SLOCAL_URL.remove();
		}
	}
}
