package com.nortazo.orange.model.realtime;

/**
 * 1、此类用于避免直接使用string type来约束此类在realtime-database内部的字段固。<p>
 * 2、由于计划中的user device中的信息可能会随时增长，甚至未来的apk交接中有因为，<p>
 * 我们不得不提前做出版本兼容设计的考虑<p>
 */
public final class UserDeviceExtraConst {
    //你可以添加类似版本号、类型，或更广泛的application数据
}
