package app.model;

public enum ProxyMode {
    TUNNEL,
    API
}
