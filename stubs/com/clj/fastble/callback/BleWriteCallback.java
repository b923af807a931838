package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Stand-in for FastBle (com.clj.fastble), not served here: callback of BleManager.write, called on the main looper. */
public abstract class BleWriteCallback {

    /** current: 已写完的包数(从 1 起), total: 总包数, justWrite: 刚写入的这一包 */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
