/*
 * Lists the only player kind, so every ordinal sent is STREAM's.
 */
package com.melrilia.nattinatashaaps.apv;

/**
 * Kind of player AudioService runs; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
