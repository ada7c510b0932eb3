/*
 * Serializable type with no fields or behavior of its own.
 */
package com.rallavex.starmap.core.model;

import java.io.Serializable;

public class ProcessStrategyConfig implements Serializable {

}
