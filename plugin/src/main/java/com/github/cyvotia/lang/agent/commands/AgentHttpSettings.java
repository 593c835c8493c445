package com.github.cyvotia.lang.agent.commands;

import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.net.ssl.CertificateManager;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.jetbrains.annotations.Nullable;

@RequiredArgsConstructor
@Getter
@EqualsAndHashCode
@ToString
public class AgentHttpSettings {
    @Nullable
    final String proxy;

    @Nullable
    final String proxyAuthorization;

    @Nullable
    final boolean proxyStrictSSL;

    @Nullable
    String proxyKerberosServicePrincipal;

    public static AgentHttpSettings fromPlatform() {
        var proxySettings = HttpConfigurable.getInstance();
        var certificateState = CertificateManager.getInstance().getState();
        // The proxy is used only if the IDE would route a request to this URL through it.
        // Otherwise the result has no proxy and strict SSL on, whatever the certificate state.
        if (proxySettings.isHttpProxyEnabledForUrl("http://github.com")) {
            var proxy = "http://" + proxySettings.PROXY_HOST + ":" + Integer.toString(proxySettings.PROXY_PORT);
            String authorization = null;
            var login = proxySettings.getProxyLogin();
            var password = proxySettings.getPlainProxyPassword();
            // Authorization is the login alone, or login:password when a password is also present;
            // for example, login u with password p gives u:p. An empty or missing login leaves it
            // null.
            if (login != null && !login.isEmpty()) {
                authorization = login;
                if (password != null && !password.isEmpty()) {
                    authorization = authorization + ":" + password;
                }
            }
            // Strict unless the certificate manager has no state or is set to accept certificates
            // automatically.
            boolean strict = certificateState != null && !certificateState.ACCEPT_AUTOMATICALLY;
            return new AgentHttpSettings(proxy, authorization, strict);
        }
        return new AgentHttpSettings(null, null, true);
    }

    public static AgentHttpSettings fromCustomSettings(String host, int port, boolean authEnabled,
                                                       @Nullable String login, @Nullable String password) {
        var certificateState = CertificateManager.getInstance().getState();
        boolean strict = certificateState != null && !certificateState.ACCEPT_AUTOMATICALLY;
        String authorization = null;
        // Unlike fromPlatform, this does not check whether a proxy applies to any URL. When
        // authEnabled is false, any login is dropped and authorization stays null.
        if (authEnabled && login != null && !login.isEmpty()) {
            authorization = password != null && !password.isEmpty() ? login + ":" + password : login;
        }
        return new AgentHttpSettings("http://" + host + ":" + port, authorization, strict);
    }

    public void setProxyKerberosServicePrincipal(@Nullable String proxyKerberosServicePrincipal) {
        this.proxyKerberosServicePrincipal = proxyKerberosServicePrincipal;
    }
}
