/*
 * Holds fixed reference data for nine bundled .obb files and four external ones as parallel
 * arrays. Index i of NAMES, EPISODES, LENGTHS, PREFIX_BYTES and PREFIX_SHA256 describes one file,
 * and the EXTERNAL_ arrays do the same for the other four. The lengths, prefix sizes and lowercase
 * hex digests have the form CacheIndexGuard.validate takes.
 */
package com.alradex.fables100;

final class CacheCatalog {
    static final String[] NAMES = {
        "cache_episode_01.obb",
        "cache_episode_02.obb",
        "cache_episode_03.obb",
        "cache_episode_04.obb",
        "cache_episode_05.obb",
        "rus_ai_voice_episode_04.obb",
        "rus_ai_voice_episode_05.obb",
        "rus_voice_episode_01.obb",
        "rus_voice_episode_02.obb"
    };

    /**
     * Episode number for each NAMES entry; the four voice files carry 0 instead of an episode.
     */
    static final int[] EPISODES = {1, 2, 3, 4, 5, 0, 0, 0, 0};

    static final long[] LENGTHS = {
        745048053L, 593095445L, 432582456L, 486713661L, 478872320L,
        104034232L, 73325180L, 179936069L, 147275888L
    };

    /**
     * Number of leading bytes (header plus index) to hash for each file; CacheIndexGuard requires
     * this to equal 28 + count*28 + first as read from the file's own header, so it must change
     * together with the file.
     */
    static final int[] PREFIX_BYTES = {
        66320, 65732, 65732, 65732, 65732, 65592, 65592, 65592, 65592
    };

    static final String[] PREFIX_SHA256 = {
        "a258305b61161de9b4b79a5f92e4f44958cb4b1295d7f3cae8a1ff3d98232ea5",
        "376cb6498eb55ba014c9bf745df3e2b5d42640903fa7ec1929195cbd410f706c",
        "ca07b615439c83ba493a823c103781736be9b0537302bdba796810741fd7032e",
        "95dadfdd316c4ab70a16d61d04d89a48795b5c0dbd141458e38648b0c0f56fa4",
        "481c0d80b67c56c791005c14a1411ec60a8fb591322d16d73d7677983c351958",
        "63ef4e4fb3f48533372b440d8553121c834a8fb2413928233bbd753319974e71",
        "db75518947e9fd8d1955f5d7ea2db174869701888834123ddead9bbddfe4f4df",
        "ac613042abf2828cc2a6f43421a1ade859b2d5c4a0eb1eb1eed5e2a37bbe12e5",
        "8f42d1c86acb0223601ddb1c02877b92aa2610d1383bba26e58ce701a24123ac"
    };

    /**
     * Names repeat here (two main and two patch entries with different lengths and digests), so an
     * entry is identified by its index, not its name.
     */
    static final String[] EXTERNAL_NAMES = {
        "main.0.com.alradex.fables100.obb",
        "patch.0.com.alradex.fables100.obb",
        "main.0.com.alradex.fables100.obb",
        "patch.0.com.alradex.fables100.obb"
    };

    static final long[] EXTERNAL_LENGTHS = {
        1770594826L, 965520417L, 1824133495L, 978268737L
    };

    static final int[] EXTERNAL_PREFIX_BYTES = {66656, 65900, 66656, 65900};

    static final String[] EXTERNAL_PREFIX_SHA256 = {
        "fad671d47c5839e0aa01f483f0b4a570036a0c51c25c477763da15edaecc958f",
        "68c6c46e7b5625ef371099577d637961322e409cd4097382f7c7e28035ab71f3",
        "95c9d6d2da565dc84d51c49a9b7599cb45cab5fa6f045afb9610c37dd4cbd596",
        "e5ef0808943c52af77628c7173bb8352762d187c075ac6d776a02835147a45f5"
    };
}
