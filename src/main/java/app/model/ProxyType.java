package app.model;

public enum ProxyType {
    SOCKS5,
    HTTP
}
