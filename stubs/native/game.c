/* Stand-in for the game's native library "game" (cocos2d-x and the game code), which
 * Breakpassword loads. It is empty: the game itself is not rebuilt; this only lets the class load. */
