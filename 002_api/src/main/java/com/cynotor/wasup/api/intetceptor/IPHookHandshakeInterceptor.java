/*
 * Records the client's IP address in the WebSocket session attributes under 'client-ip' before the
 * handshake. It prefers the first entry of the X-Forwarded-For header and falls back to the
 * socket's remote address. The handshake is allowed to proceed in every case.
 */
package com.cynotor.wasup.api.intetceptor;

import java.util.List;
import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * <pre>
 * IP Hook을 처리한다.
 * </pre>
 */
public class IPHookHandshakeInterceptor implements HandshakeInterceptor {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Map<String, Object> attributes) throws Exception {
        try {
            // Only the first header value is read, and a comma-separated chain in it is cut at the
            // first comma, so a value of 'A, B' yields 'A'.
            List<String> addressList = request.getHeaders().get("X-Forwarded-For");
            String address = null;
            if (addressList == null || addressList.size() == 0) {
                address = request.getRemoteAddress().getAddress().getHostAddress();
            } else {
                int idx = addressList.get(0).indexOf(",");
                if (idx < 0) {
                    address = addressList.get(0);
                } else {
                    address = addressList.get(0).substring(0, idx);
                }
            }
            attributes.put("client-ip", address);

        } catch ( Exception e ) {
        }
        return true;
    }

    @Override
    public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response, WebSocketHandler wsHandler, Exception exception) {

    }
}
