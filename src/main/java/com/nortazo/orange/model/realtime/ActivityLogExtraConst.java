/*
 * Key names for the map-typed extra of an activity log entry, so writers and readers share one
 * spelling per key. The keys cover the commenting user, the quoted and short content, the comment
 * type, the book and author names, and collection fields; SHORT_CONTENT_LIMIT is only a number,
 * 20, and this class trims nothing itself.
 */
package com.nortazo.orange.model.realtime;

/**
 *  在前端无穷的客观限制下，对于之前的设计我们不得不做一次妥协<p>
 *  不得不硬性对extra做约束，将extra做为map type处理<p>
 *  一方面是为了便于后面大家可以通过动态获取值
 */
public final class ActivityLogExtraConst {
    /**
     * 评论、章节评论的fromUser信息
     */
    public static final String FROM_USER_NAME = "FROM_USER_NAME";
    public static final String FROM_USER_ID = "FROM_USER_ID";
    public static final String FROM_USER_AVATAR = "FROM_USER_AVATAR";
    /**
     * 引用的comment
     */
    public static final String PARENT_SHORT_CONTENT = "PARENT_SHORT_CONTENT";
    // todo:研究下如何优化此处代码以及找到一个合理biz处理接口
    public static final String COMMENT_TYPE = "COMMENT_TYPE";
    /**
     * 上方的字段仅在评论、点赞、回复时才使用
     */
    public static final String BOOK_NAME = "BOOK_NAME";
    public static final String SHORT_CONTENT = "SHORT_CONTENT";
    /**
     * 短内容最多显示字符
     */
    public static final int SHORT_CONTENT_LIMIT = 20;
    /**
     * This has the same string value as ReadingProgressExtraConst.AUTHOR_NAME, so the two extra
     * maps spell this key identically.
     */
    public static final String AUTHOR_NAME = "AUTHOR_NAME";


    public static final String COLLECTION_NAME = "COLLECTION_NAME";
    public static final String COLLECTION_ID = "COLLECTION_ID";
}
