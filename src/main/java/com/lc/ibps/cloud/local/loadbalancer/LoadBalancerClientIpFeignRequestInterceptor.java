/*
 * Adds an X-Forwarded-For header to each outgoing Feign request, filled with a client IP held by
 * LoadBalancerRequestUtil. When the calling thread has servlet request attributes it sends
 * SLOCAL_CLIENT_IP; otherwise it sends LOCAL_CLIENT_IP.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 传递客户端IP
 */
public class LoadBalancerClientIpFeignRequestInterceptor implements RequestInterceptor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancerClientIpFeignRequestInterceptor.class);

	@Override
	public void apply(RequestTemplate requestTemplate) {
		// 获取当前请求
		ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
		// Request attributes exist only when the call runs on a thread bound to an incoming web
		// request, which decides which stored IP is sent.
		if (Objects.nonNull(attributes)) {
			// Re-binding with inheritable set to true lets child threads started from here see the
			// same request attributes.
			RequestContextHolder.setRequestAttributes(attributes, true);
			LOGGER.debug("Transparent transmission header name:'{}' values:'{}' by provider.", "X-Forwarded-For", LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.get());
			// 将客户端IP透传给下游服务
			requestTemplate.header("X-Forwarded-For", LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.get());
		} else {
			// 非容器线程，如：定时任务
			LOGGER.debug("Transparent transmission header name:'{}' values:'{}' by gateway.", "X-Forwarded-For", LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get());
			// 将客户端IP透传给下游服务
			requestTemplate.header("X-Forwarded-For", LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get());
		}
	}
}
