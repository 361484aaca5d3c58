/*
 * Checks that the resource IDs written into target/r/R.java match the compiled R class field by
 * field, and that the only compiled names the file lacks are the ones in UNUSED.
 */
package com.garvivo.skyislands;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ResourceIdsTest {

    /** Names of R.java that no job uses, which the resources leave out. */
    private static final Set<String> UNUSED = new TreeSet<>(Set.of("id.buttonBuy",
            "id.buttonStep1", "id.buttonStep2", "id.textView1", "id.textView2", "id.textView3",
            "layout.unlock_dialog", "string.fb_app_id",
            "string.pick_wallpaper_install_picker_suggestion",
            "string.pick_wallpaper_picker_not_installed", "string.pick_wallpaper_suggestion"));

    @Test
    public void aaptGivesEveryNameTheIdOfRJava() throws Exception {
        String linked = new String(Files.readAllBytes(Paths.get("target/r/R.java")));
        // Each match is one nested class: group 1 is its name and group 2 its body, up to the
        // first closing brace.
        Matcher type = Pattern.compile("static final class (\\w+) \\{([^}]*)\\}").matcher(linked);
        Set<String> missing = new TreeSet<>();
        for (Class<?> rType : R.class.getClasses()) {
            for (Field field : rType.getFields()) {
                missing.add(rType.getSimpleName() + "." + field.getName());
            }
        }
        while (type.find()) {
            Matcher id = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(type.group(2));
            while (id.find()) {
                String name = type.group(1) + "." + id.group(1);
                Field field = Class.forName(R.class.getName() + "$" + type.group(1))
                        .getField(id.group(1));
                // Long.decode with a narrowing cast accepts IDs at or above 0x80000000, which
                // Integer.decode would reject; a name in the file that the compiled R lacks makes
                // getField throw, which fails the test.
                assertEquals(name, (int) Long.decode(id.group(2)).longValue(), field.getInt(null));
                missing.remove(name);
            }
        }
        assertEquals(UNUSED, missing);
    }
}
