package com.ixtazo.mn.yhp.service.game;

/**
 * Held by Child_HlmjDdzSirenService, which creates one in onCreate and calls nothing on it.
 */
public class GameController {

    public GameController() {
    }
}
