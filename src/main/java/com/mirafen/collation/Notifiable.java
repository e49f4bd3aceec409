package com.mirafen.collation;

/**
 * An object that is told when what it shows has changed; see its subinterfaces for how.
 */
public interface Notifiable {
}
