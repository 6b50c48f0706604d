/*
 * Field-less marker class; instances differ from each other only by type.
 */
package com.nortazo.orange.model.event;

public class OnDownloadRetryEvent {
}
