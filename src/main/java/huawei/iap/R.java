package huawei.iap;

public final class R {
    private R() {}
}
