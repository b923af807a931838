/** Stand-in for XUpdate (com.xuexiang.xupdate), not served here: where an async parser hands its result. */
package com.xuexiang.xupdate.listener;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateParseCallback {
    void onParseResult(UpdateEntity entity);
}
