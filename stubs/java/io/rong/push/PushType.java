// Stand-in for the vendor push channels of the IM SDK, written from this app's calls.
package io.rong.push;

public enum PushType {
    RONG, HUAWEI
}
