package huawei.auth;

public final class R {
    private R() {}
}
