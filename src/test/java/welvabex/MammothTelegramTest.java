/*
 * Checks how MammothTelegram splits a colon-separated line into command, numeric status and data
 * fields. The tests expect null to give PROT_EMPTY, a non-numeric status or too few fields to give
 * PROT_ERROR, and an unknown command or free text to give PROT_UNSUPPORTED.
 */
package welvabex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MammothTelegramTest {

  @Test
  void parseRules() {
    assertEquals(MammothTelegram.PROT_EMPTY, new MammothTelegram(null).status);
    assertEquals(MammothTelegram.PROT_ERROR, new MammothTelegram("RTS:abc:x").status);
    // An RTS 200 without the third data field is an error, while the RTS 207 below is accepted
    // with two fields.
    assertEquals(MammothTelegram.PROT_ERROR, new MammothTelegram("RTS:200:a.bin:10").status);
    assertEquals(MammothTelegram.PROT_UNSUPPORTED, new MammothTelegram("FOO:200:x").status);
    assertEquals(MammothTelegram.PROT_UNSUPPORTED, new MammothTelegram("Already connected.").status);

    MammothTelegram hs = new MammothTelegram("HS:100:SHA-256:4096:7");
    assertEquals("HS", hs.command);
    assertEquals(MammothTelegram.PROT_HS_REQ, hs.status);
    assertArrayEquals(new String[] { "SHA-256", "4096", "7" }, hs.data);

    MammothTelegram rts = new MammothTelegram("RTS:200:dir/a.bin:8192:abcd");
    assertEquals(MammothTelegram.PROT_RTS_RTS, rts.status);
    assertArrayEquals(new String[] { "dir/a.bin", "8192", "abcd" }, rts.data);

    MammothTelegram part = new MammothTelegram("RTS:207:a.bin:3");
    assertEquals(MammothTelegram.PROT_RTS_PARTDONE, part.status);
    // Data always has three slots, and a field the line lacks is left null.
    assertArrayEquals(new String[] { "a.bin", "3", null }, part.data);

    MammothTelegram chunk = new MammothTelegram("CHUNK:300:a.bin:2:ef01");
    assertEquals("CHUNK", chunk.command);
    assertEquals(MammothTelegram.PROT_CHUNK_CHUNK, chunk.status);
    assertArrayEquals(new String[] { "a.bin", "2", "ef01" }, chunk.data);
  }
}
