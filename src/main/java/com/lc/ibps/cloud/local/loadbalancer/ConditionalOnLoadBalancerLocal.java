/*
 * Marks a configuration class or bean method that loads only when a DiscoveryClient class is
 * present and the property spring.cloud.loadbalancer.local.enabled is set.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * With matchIfMissing false, leaving the property unset or giving any value other than "true"
 * keeps the annotated element out.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@ConditionalOnClass(DiscoveryClient.class)
@ConditionalOnProperty(value = "spring.cloud.loadbalancer.local.enabled", havingValue = "true",  matchIfMissing = false)
public @interface ConditionalOnLoadBalancerLocal {

}
