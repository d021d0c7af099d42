/*
 * Exercises StorageAlloc and its cache file with small heap limits: which blocks leave the heap,
 * whether written values come back, how slots are reused, and whether cache files are removed.
 * Each test compares the temp directory's prefixed files with the set taken when the test instance
 * was built, so files left by others do not count.
 */
package com.lanronia.sqlengine.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StorageAllocTest {

  /**
   * JUnit builds a new instance for each test method, so this baseline is taken fresh for every
   * test.
   */
  private final Set<File> filesBefore = cacheFiles ();

  @Test
  public void blocksPastTheHeapCountComeBackFromTheCacheFile () {
    StorageAlloc alloc = new StorageAlloc (2);
    alloc.startUsingCacheFile ();
    StorageAlloc.AllocBlock[] blocks = new StorageAlloc.AllocBlock[6];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = new StorageAlloc.AllocBlock ();
      alloc.allocNewBlock (blocks[i], maker (i));
      Buffer buffer = alloc.getBlock (blocks[i], maker (i));
      for (int j = 0; j < buffer.capacity (); j++) {
        put (buffer, j, i * 1000 + j);
      }
    }
    assertEquals (1, newCacheFiles ().size ());
    for (int i = 0; i < blocks.length; i++) {
      // With a heap limit of two, allocating blocks 2 through 5 pushed blocks 0 through 3 into the
      // file one at a time, leaving only the last two on the heap.
      assertEquals (i < 4, blocks[i].buffer == null);
      Buffer buffer = alloc.getBlock (blocks[i], maker (i));
      // Timestamps take sixteen bytes, two longs, each.
      assertEquals (i % 2 == 0 ? 256 : 2 * 64, buffer.capacity ());
      for (int j = 0; j < buffer.capacity (); j++) {
        // Values were written as i * 1000 + j, so a block read back from the wrong slot or as the
        // wrong type fails here.
        assertEquals (i * 1000 + j, get (buffer, j));
      }
    }
    alloc.cleanup ();
    // cleanup deletes the file, so the count returns to zero.
    assertEquals (0, newCacheFiles ().size ());
  }

  @Test
  public void blocksStayOnTheHeapUntilTheCacheFileIsUsed () {
    StorageAlloc alloc = new StorageAlloc (1);
    for (int i = 0; i < 4; i++) {
      StorageAlloc.AllocBlock block = new StorageAlloc.AllocBlock ();
      alloc.allocNewBlock (block, StorageAlloc.INT_BUFFER);
      assertNotNull (block.buffer);
    }
    // Without startUsingCacheFile no file is made, even though four blocks exceed the limit of
    // one.
    assertEquals (0, newCacheFiles ().size ());
  }

  @Test
  public void aReleasedSlotIsUsedAgain () {
    // No block stays on the heap, so each goes to its slot at once.
    StorageAlloc alloc = new StorageAlloc (0);
    alloc.startUsingCacheFile ();
    StorageAlloc.AllocBlock[] blocks = new StorageAlloc.AllocBlock[2];
    for (int i = 0; i < blocks.length; i++) {
      blocks[i] = new StorageAlloc.AllocBlock ();
      alloc.allocNewBlock (blocks[i], StorageAlloc.INT_BUFFER);
    }
    // Only one new prefixed file exists here: the one this allocator created.
    File file = newCacheFiles ().iterator ().next ();
    long length = file.length ();
    alloc.releaseAllocEntry (blocks[0]);
    StorageAlloc.AllocBlock reused = new StorageAlloc.AllocBlock ();
    alloc.allocNewBlock (reused, StorageAlloc.INT_BUFFER);
    // The released id comes back first, so the new block lands in freed slot zero; with a heap
    // limit of zero it is written there at once, leaving buffer null.
    assertEquals (blocks[0].blockId, reused.blockId);
    assertNull (reused.buffer);
    // Blocks mapped at slots zero and one grew the file to two block sizes, and reusing slot zero
    // keeps it at that length.
    assertEquals (2 * StorageAlloc.BLOCK_SIZE, length);
    assertEquals (length, file.length ());
    alloc.cleanup ();
  }

  @Test
  public void cleanUpTempFilesRemovesALeftoverCacheFile () {
    // The allocator is never cleaned up, leaving a file behind for the static sweep to find.
    new StorageAlloc (1).startUsingCacheFile ();
    assertEquals (1, newCacheFiles ().size ());
    CacheFileAlloc.cleanUpTempFiles ();
    assertTrue (newCacheFiles ().isEmpty ());
  }

  private static StorageAlloc.CreateBuffer maker (int i) {
    return i % 2 == 0 ? StorageAlloc.INT_BUFFER : StorageAlloc.TIMESTAMP_BUFFER;
  }

  private static void put (Buffer buffer, int index, int value) {
    if (buffer instanceof IntBuffer) {
      ((IntBuffer) buffer).put (index, value);
    } else {
      ((LongBuffer) buffer).put (index, value);
    }
  }

  private static long get (Buffer buffer, int index) {
    return buffer instanceof IntBuffer ? ((IntBuffer) buffer).get (index) : ((LongBuffer) buffer).get (index);
  }

  private Set<File> newCacheFiles () {
    Set<File> files = cacheFiles ();
    files.removeAll (filesBefore);
    return files;
  }

  private static Set<File> cacheFiles () {
    // Uses the same prefix as CacheFileAlloc, so it sees exactly the files that allocator creates.
    File[] files = new File (System.getProperty ("java.io.tmpdir")).listFiles ((dir, name) -> name.startsWith ("sqlengine-cblock-"));
    return new HashSet<File> (Arrays.asList (files));
  }
}
