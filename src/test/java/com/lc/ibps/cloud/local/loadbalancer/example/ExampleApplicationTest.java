package com.lc.ibps.cloud.local.loadbalancer.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.TestSocketUtils;

/**
 * 示例服务在本测试的端口上启动，demo 的三个实例指向同一端口
 */
@SpringBootTest(webEnvironment = WebEnvironment.DEFINED_PORT)
class ExampleApplicationTest {

	/**
	 * Picked once, when the class loads, so the port is known before the context starts.
	 */
	private static final int PORT = TestSocketUtils.findAvailableTcpPort();

	@DynamicPropertySource
	static void port(DynamicPropertyRegistry registry) {
		// DEFINED_PORT makes Boot listen on exactly this server.port, not a random port.
		registry.add("server.port", () -> PORT);
	}

	@Autowired
	private TestRestTemplate client;

	private String get(String path) {
		HttpHeaders headers = new HttpHeaders();
		headers.set("X-Forwarded-For", "127.0.0.3");
		return client.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
	}

	@Test
	void feignAndRestTemplateCallsLandOnTheClientIpInstance() {
		// Three rounds, so a rotation over the three instances could not pass by chance.
		for (int i = 0; i < 3; i++) {
			assertThat(get("/feign")).isEqualTo("local=127.0.0.3 x-forwarded-for=127.0.0.3");
			// Only the prefix is asserted here, so the header forwarded on the RestTemplate call
			// is left unchecked.
			assertThat(get("/rest")).startsWith("local=127.0.0.3 ");
		}
	}
}
