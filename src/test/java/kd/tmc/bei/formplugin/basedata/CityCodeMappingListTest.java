/*
 * Points the city-code mapping list at a stub HTTP source through the bei.citycode.url system
 * property and clicks synccity. A successful sync stores one row per city under its province,
 * shows a success notice and refreshes the list once. A repeated sync changes names in place. An
 * unreachable source yields a tip notice and no refresh.
 */
package kd.tmc.bei.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.list.ListView;
import stubs.server.CityCodeServer;

/** The city-code mapping list fetches provinces and cities from the city-code source. */
class CityCodeMappingListTest {
    /**
     * A fresh directory per test holds the JSON file that the stub server serves.
     */
    @TempDir
    Path dir;

    /**
     * Flattens each row to province/code/city and sorts, so the comparison ignores row order.
     */
    private static List<String> cities(ListView list) {
        return list.getRows().stream().map(r -> r.getString("provincename") + "/" + r.getString("citycode") + "/"
                + r.getString("cityname")).sorted().collect(Collectors.toList());
    }

    @Test
    void syncStoresProvincesAndCities() throws IOException {
        Path file = dir.resolve("cities.json");
        Files.write(file, ("[{\"code\":\"110000\",\"name\":\"北京市\",\"cities\":[{\"code\":\"110100\",\"name\":\"北京\"}]},"
                + "{\"code\":\"440000\",\"name\":\"广东省\",\"cities\":[{\"code\":\"440100\",\"name\":\"广州市\"},"
                + "{\"code\":\"440300\",\"name\":\"深圳\"}]}]").getBytes(StandardCharsets.UTF_8));
        CityCodeServer server = new CityCodeServer(file);
        // Set before the list opens, so the sync reads this server's address.
        System.setProperty("bei.citycode.url", server.getUrl());
        try {
            ListView list = FormRuntime.openList("bei_citycodemapping");
            list.itemClick("synccity");
            assertEquals("success: 获取省市信息成功。", list.getNotifications().get(0).toString());
            assertEquals(1, list.getRefreshCount());
            // Two provinces with one and two cities give three rows.
            assertEquals(List.of("北京市/110100/北京", "广东省/440100/广州市", "广东省/440300/深圳"), cities(list));

            // a second sync updates the stored cities instead of adding them again
            Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("深圳\"", "深圳市\"")
                    .getBytes(StandardCharsets.UTF_8));
            list.itemClick("synccity");
            assertEquals(List.of("北京市/110100/北京", "广东省/440100/广州市", "广东省/440300/深圳市"), cities(list));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    void sourceNotAnsweringShowsServiceMessage() {
        // The server is stopped before use, so its address refuses the connection.
        CityCodeServer server = new CityCodeServer(dir.resolve("none.json"));
        server.stop();
        System.setProperty("bei.citycode.url", server.getUrl());
        ListView list = FormRuntime.openList("bei_citycodemapping");
        list.itemClick("synccity");
        assertEquals("tip", list.getNotifications().get(0).type);
        // The tip starts with the fixed failure prefix followed by the service message; the actual
        // text is reported if the check fails, and no refresh follows.
        assertTrue(list.getNotifications().get(0).text.startsWith("获取省市信息失败："), list.getNotifications().get(0).text);
        assertEquals(0, list.getRefreshCount());
    }
}
