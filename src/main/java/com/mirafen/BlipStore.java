package com.mirafen;

import java.io.Serializable;

/**
 * The blip store of BSE records: the blips in the order their records come.
 */
public class BlipStore implements Serializable {
}
