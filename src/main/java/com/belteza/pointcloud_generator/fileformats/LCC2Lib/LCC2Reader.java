/*
 * Reads a JSON manifest and returns the splat file names it marks as high resolution. The
 * constructor collects every name from a top-level `splatFiles` array, or from `root.splatFiles`
 * when the top-level one is absent. It then walks the nested `root.child` maps, and each leaf's
 * `data.3dgs.name` is taken as an index into that list. Only the names at those indices are kept,
 * unless no leaf index is found, in which case all names are kept.
 */
package com.belteza.pointcloud_generator.fileformats.LCC2Lib;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LCC2Reader {

    /**
     * Holds names in array order, and the leaf indices refer to these positions.
     */
    private final List<String> allSplatFiles = new ArrayList<>();
    private final List<String> highResSplatFiles = new ArrayList<>();

    public LCC2Reader(String filePath) throws IOException {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(new File(filePath));

        JsonNode splatFilesArray = rootNode.path("splatFiles");
        if (splatFilesArray.isMissingNode()) {
            splatFilesArray = rootNode.path("root").path("splatFiles");
        }

        if (splatFilesArray.isArray()) {
            for (JsonNode fileNode : splatFilesArray) {
                allSplatFiles.add(fileNode.asText());
            }
        }

        // With no names there is nothing to filter, so `getSplatFiles` returns an empty list.
        if (allSplatFiles.isEmpty()) {
            return;
        }

        Set<Integer> highResIndices = new HashSet<>();
        JsonNode childMap = rootNode.path("root").path("child");

        if (childMap.isObject() && !childMap.isEmpty()) {
            traverseAndExtract(childMap, highResIndices);
        }

        for (int i = 0; i < allSplatFiles.size(); i++) {
            // For example, files [a,b,c] with indices {0,2} keep [a,c]. Indices out of range, such
            // as the -1 default, match no position.
            if (highResIndices.isEmpty() || highResIndices.contains(i)) {
                highResSplatFiles.add(allSplatFiles.get(i));
            }
        }
    }

    private void traverseAndExtract(JsonNode childrenMap, Set<Integer> highResIndices) {
        if (childrenMap == null || !childrenMap.isObject()) {
            return;
        }

        Iterator<JsonNode> elements = childrenMap.elements();
        while (elements.hasNext()) {
            JsonNode node = elements.next();
            // A node without `childNum` gets -1 and is skipped. 0 marks a leaf, and positive
            // values mean nested children.
            int childNum = node.path("childNum").asInt(-1);

            if (childNum == 0) {
                JsonNode dgsNode = node.path("data").path("3dgs");
                if (!dgsNode.isMissingNode() && dgsNode.has("name")) {
                    highResIndices.add(dgsNode.get("name").asInt(-1));
                }
            } else if (childNum > 0) {
                JsonNode nextChildrenMap = node.path("child");
                if (nextChildrenMap.isObject()) {
                    traverseAndExtract(nextChildrenMap, highResIndices);
                }
            }
        }
    }

    public List<String> getSplatFiles() {
        // The internal list itself is returned, so changes made by callers alter this reader's
        // result.
        return highResSplatFiles;
    }
}
