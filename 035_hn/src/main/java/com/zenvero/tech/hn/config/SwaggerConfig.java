/*
 * Turns on Swagger 2 and Knife4j API documentation for the controller package. The application
 * name, version and description come from properties. The local host address and server port come
 * from the injected HostUtil. While apiInfo builds the header, it also logs the URLs of the
 * Knife4j page and the Swagger UI page for this instance.
 */
package com.zenvero.tech.hn.config;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;
import com.zenvero.tech.hn.util.HostUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
@EnableKnife4j
public class SwaggerConfig {
    Log log = LogFactory.get();
    @Value("${spring.application.name}")
    private String springApplicationName;
    @Value("${spring.application.version}")
    private String springApplicationVersion;
    @Value("${spring.application.description}")
    private String springApplicationDescription;

    /**
     * Must be set before createRestApi runs. Constructor injection ensures that Spring supplies it
     * at construction time.
     */
    private HostUtil hostUtil;

    public SwaggerConfig(HostUtil hostUtil) {
        this.hostUtil = hostUtil;
    }

    /**
     * Only handlers under the controller package are documented. PathSelectors.any() adds no
     * further path filter.
     */
    @Bean
    public Docket createRestApi() {
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(apiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage("com.zenvero.tech.hn.controller"))
                .paths(PathSelectors.any())
                .build();
    }

    /**
     * Builds the document header. It also writes two log lines each time it is called, and
     * createRestApi calls it once per Docket bean.
     */
    private ApiInfo apiInfo() {
        String docName = "doc.html";
        String termsOfServiceUrl = StrUtil.format("http://{}:{}/{}", hostUtil.getHost().getHostAddress(), hostUtil.getServerPort(), docName);
        log.info(StrUtil.format("Doc：    {}", termsOfServiceUrl));
        log.info(StrUtil.format("Swagger：{}", termsOfServiceUrl.replace(docName, "swagger-ui.html")));
        // Title, description and version come straight from the spring.application properties. The
        // contact entry is fixed.
        return new ApiInfoBuilder()
                .title(StrUtil.format("{}", springApplicationName))
                .description(springApplicationDescription)
                .termsOfServiceUrl(termsOfServiceUrl)
                .contact(new Contact("Sample Team", "https://team.example", "team@mail.example"))
                .version(springApplicationVersion)
                .build();
    }
}
