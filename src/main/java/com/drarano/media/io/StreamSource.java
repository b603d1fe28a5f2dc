package com.drarano.media.io;

/**
 * The source a StreamReader's data comes from; readers are told which source delivered a block.
 */
public interface StreamSource
{
}
