package app.reader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void introSplashThenMainMenu() throws Exception {
        Phone.reset();
        Phone.start(true);
        Phone.await("splash", 10000, () -> Phone.num("GameCanvas.screenState") == 1);
        Phone.press('5');
        Phone.await("main menu", 3000, () -> Phone.num("GameCanvas.screenState") == 3);
        assertEquals(0, Phone.num("GameCanvas.stage"));
    }
}
