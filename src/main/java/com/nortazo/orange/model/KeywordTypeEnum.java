package com.nortazo.orange.model;

/**
 * Type of keyword search.
 * <li>[KeywordTypeEnum#book]</li>
 * <li>[KeywordTypeEnum#author]</li>
 * <li>[KeywordTypeEnum#category]</li>
 * <li>[KeywordTypeEnum#collection]</li>
 * <li>[KeywordTypeEnum#quotations]</li>
 */
public enum KeywordTypeEnum {
    /**
     * Lower-case names; name() gives the same text, such as "book".
     */
    book,
    author,
    category,
    collection,
    quotations
}
