/*
 * Empty base type that only marks subclasses as Serializable.
 */
package com.nortazo.orange.model;

import java.io.Serializable;

public class AbstractModel implements Serializable {
}
