/*
 * Exercises the project metadata store backed by an in-memory H2 table. Each test points a
 * FlowchartsMetadata at a project folder under the test data, checks that no rows exist yet, and
 * lets FlowchartsVisitor scan the folder to fill the table. It then reads, changes or deletes rows
 * through the metadata API. Rows come back as string lists whose positions are fixed by the index
 * constants, and assertMetadata compares them with expected rows regardless of order. setUp opens
 * the database for each test and tearDown empties the FC_METADATA table, so each test starts from
 * zero rows; two tests also compare the JSON view after reordering it with getSortedJson.
 */
package in.co.torlevia.metadata;

import in.co.torlevia.command.TFCProject;
import in.co.torlevia.command.TFCProjectUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import junit.framework.TestCase;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.NativeObject;

/**
 * Test methods follow the JUnit 3 naming style and each runs between setUp and tearDown, which
 * share the metadataDB handle.
 */
public class FlowchartsMetadataTest extends TestCase {

    /**
     * Handle returned by FlowchartsMetadataDB.init in setUp; the tests go through
     * FlowchartsMetadata, and only tearDown runs raw SQL through this handle.
     */
    FlowchartsMetadataDB metadataDB = null;

    /**
     * Column positions within a metadata row as returned by getAllMetadataForProject,
     * getMetadataForArtifact and getArtifactByFilePath: project directory, artifact type, artifact
     * name, file path relative to the project, hash, conflict type, environment and info.
     */
    private final static int PROJECT_DIR_INDEX = 0;
    private final static int ARTIFACT_TYPE_INDEX = 1;
    private final static int ARTIFACT_NAME_INDEX = 2;
    private final static int FILE_PATH_INDEX = 3;
    /**
     * Position of the stored content hash; expected values are compared as opaque 32-character
     * strings.
     */
    private final static int MD5_HASH_INDEX = 4;
    /**
     * Conflict type as stored; the tests see RESOLVED for clean files and UNMERGED for files in
     * conflict.
     */
    private final static int CONFLICT_TYPE_INDEX = 5;
    /**
     * Environment of a dataset row: null for every row whose file sits directly in its type folder
     * (for example datasets/users.csv), and the folder name for datasets/prod/users.csv, which
     * gives prod.
     */
    private final static int ENV_INDEX = 6;
    /**
     * Optional last position: expected rows with only seven entries skip the info comparison in
     * assertMetadata.
     */
    private final static int INFO_INDEX = 7;

    @Override
    public void setUp() throws Exception {
        // Configuration.init runs before the database init because every later argument to
        // FlowchartsMetadataDB.init is read from Configuration.
        super.setUp();
        Configuration.init();
        // Named in-memory H2 database, so the pooled connections inside this JVM share one
        // database and its FC_METADATA table; tearDown clears that table so rows from one test
        // cannot reach the next. Schema location, version stamp, pool sizes and idle time all come
        // from configuration.
        metadataDB = FlowchartsMetadataDB.init("jdbc:h2:mem:testdb;DB_CLOSE_ON_EXIT=TRUE", "org.h2.Driver", "sa", "", "h2",
            Configuration.getAbsolutePath("config/db/"), Configuration.getVersionTimeStamp(),
            Configuration.getMinDBPoolSize(), Configuration.getMaxDBPoolSize(), Configuration.getMaxDBConnectionIdleTime());
    }

    /**
     * Checks the row count the store reports for this project, which lets a test confirm an empty
     * start, a scan result or the effect of an add or delete; for example, 8 rows drop to 7 after
     * one delete.
     */
    private void assertMetadataRows(FlowchartsMetadata fcMetadata, int numRows) throws Exception {
        int count = fcMetadata.getMetadataRecordsCount();
        assertEquals(numRows, count);
    }

    /**
     * Makes the JSON from getAllMetadataForProjectAsJson comparable as a plain string by
     * rebuilding its two outer levels in a fixed order. The result then does not depend on the
     * order in which the store or the parser yields keys.
     */
    private String getSortedJson(NativeObject json) {
        // artifact types in a fixed order, artifact names sorted case-insensitively within each type
        List<String> artifactOrder = Arrays.asList(
            new String[] { "flowcharts", "keywords", "entities", "screens", "datasets", "callbacks" });
        // A LinkedHashMap keeps insertion order, and that order fixes the key order that
        // Utils.toJSON writes out.
        Map<String, Object> sortedJson = new LinkedHashMap<>();

        // Types missing from the input are skipped, and any type not in artifactOrder is dropped
        // from the output. A type outside the list would therefore not appear in the compared
        // string.
        for (String artifactType : artifactOrder) {
            if (!json.containsKey(artifactType))
                continue;
            Map<String, Object> artifactsMap = new LinkedHashMap<>();
            // The key set is copied into a list so that it can be sorted. For datasets stored per
            // environment, these keys are the environment names (default, prod, staging), not file
            // names.
            List<Object> artifactNames = new ArrayList<>(((NativeObject) json.get(artifactType)).keySet());
            // Example: Login $user sorts before Navigate from @base to @login. List.sort is
            // stable, so two names that are equal once lower-cased keep their parsed order.
            artifactNames.sort(Comparator.comparing(n -> ((String) n).toLowerCase()));
            // Each value is put back unchanged, so the fields inside a record keep whatever order
            // the parsed object has; only the type level and the name level are reordered.
            artifactNames.forEach(name -> artifactsMap.put((String) name, ((NativeObject) json.get(artifactType)).get(name)));
            sortedJson.put(artifactType, artifactsMap);
        }
        // The expected strings in the JSON tests show the output format: " : " between key and
        // value, commas without spaces, and no line breaks.
        return Utils.toJSON(sortedJson, false);
    }

    /**
     * Compares the full set of rows stored for the project with the expected rows, without
     * depending on the order in which the store returns them.
     */
    private void assertMetadata(FlowchartsMetadata fcMetadata, String projectPath, List<List<String>> expectedMetadata) {
        ArrayList<ArrayList<String>> actualMetadata = fcMetadata.getAllMetadataForProject();
        // Equal sizes plus exactly one match per expected row mean every actual row is matched as
        // well, as long as the expected rows have distinct type, name and environment keys.
        assertEquals(expectedMetadata.size(), actualMetadata.size());

        // Every row must carry the project path the FlowchartsMetadata was built with; the rename
        // test relies on this to prove that the rows moved to the new directory.
        for (int i = 0; i < actualMetadata.size(); i++) {
            assertEquals(actualMetadata.get(i).get(PROJECT_DIR_INDEX), projectPath);
        }

        for (int i = 0; i < expectedMetadata.size(); i++) {
            List<String> row = expectedMetadata.get(i);
            // A row is identified by type, name and environment. The environment check is
            // null-aware because most rows have none. The environment is needed in the key because
            // users.csv appears three times in the env project, once each for default, prod and
            // staging.
            List<ArrayList<String>> actualRows = actualMetadata.stream()
                .filter(r -> r.get(ARTIFACT_TYPE_INDEX).equals(row.get(ARTIFACT_TYPE_INDEX))
                    && r.get(ARTIFACT_NAME_INDEX).equals(row.get(ARTIFACT_NAME_INDEX))
                    && (r.get(ENV_INDEX) == null ? row.get(ENV_INDEX) == null
                        : r.get(ENV_INDEX).equals(row.get(ENV_INDEX))))
                .collect(Collectors.toList());
            // Exactly one match is required: zero means the expected row is missing, and two or
            // more means the key is duplicated in the store.
            assertEquals(1, actualRows.size());
            List<String> actualRow = actualRows.get(0);

            assertEquals(row.get(ARTIFACT_TYPE_INDEX), actualRow.get(ARTIFACT_TYPE_INDEX));
            assertEquals(row.get(ARTIFACT_NAME_INDEX), actualRow.get(ARTIFACT_NAME_INDEX));
            // The remaining columns are compared one by one, so a failure points at the column
            // that differs.
            assertEquals(row.get(FILE_PATH_INDEX), actualRow.get(FILE_PATH_INDEX));
            assertEquals(row.get(MD5_HASH_INDEX), actualRow.get(MD5_HASH_INDEX));
            assertEquals(row.get(CONFLICT_TYPE_INDEX), actualRow.get(CONFLICT_TYPE_INDEX));
            assertEquals(row.get(ENV_INDEX), actualRow.get(ENV_INDEX));
            // Info is compared only when the expected row has an eighth entry, as in
            // testRenameProject; a null eighth entry then requires a null info value.
            if(row.size() > INFO_INDEX)
                assertEquals(row.get(INFO_INDEX), actualRow.get(INFO_INDEX));
        }
    }

    /**
     * Scans the plain project and expects one row per artifact file: one flowchart, entity, screen
     * and dataset plus two keywords, 6 rows in all, none with an environment.
     */
    public void testProjectMetadataForSimpleProjectWithoutEnv() throws Exception {
        String projectPath = Utils.makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        // Zero rows and a false existence check before the scan show that constructing a
        // FlowchartsMetadata does not itself create rows.
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        // Fills the table by walking the project folder on disk. The instance built earlier sees
        // the new rows afterwards, so it reads the shared table on each call rather than holding a
        // snapshot.
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 6);
        // File paths are relative to the project folder and use forward slashes. Keyword names
        // keep their '$' and '@' characters in both the name and the file path, and the type
        // column holds FLOWCHART, ENTITY, SCREEN, DATASETS or KEYWORD.
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "4b9fae4edc6792936a7fa9a39642306d", "RESOLVED", null),
            Arrays.asList(projectPath, "ENTITY", "user", "entities/user.entity.json", "34f388a3f99064826c23aa720d074eb5",
                "RESOLVED", null),
            Arrays.asList(projectPath, "SCREEN", "login", "screens/login.screen.json",
                "28d6bdf80363863f0fc72d220c8a4e8b", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/users.csv", "48f51bcf6b8765a8a8553becc6d01f6f",
                "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Login $user", "keywords/Login $user.keyword.json",
                "e67025688c39b39c96a7c42a6bca863a", "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Navigate from @base to @login",
                "keywords/Navigate from @base to @login.keyword.json", "a5ad6c94e46896d27e7a44dc868415ca", "RESOLVED", null));

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * Same artifacts as the plain project, but the dataset lives in three environment folders
     * under datasets.
     */
    public void testProjectMetadataForSimpleProjectWithEnv() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        // 8 rows come from the 6 of the plain project, with its single dataset row replaced by the
        // three environment rows: 6 - 1 + 3.
        assertMetadataRows(fcMetadata, 8);
        // Each environment row keeps the shared name users.csv, takes its environment from the
        // folder below datasets, and has its own hash because the three files differ in content.
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "4b9fae4edc6792936a7fa9a39642306d", "RESOLVED", null),
            Arrays.asList(projectPath, "ENTITY", "user", "entities/user.entity.json", "34f388a3f99064826c23aa720d074eb5",
                "RESOLVED", null),
            Arrays.asList(projectPath, "SCREEN", "login", "screens/login.screen.json",
                "28d6bdf80363863f0fc72d220c8a4e8b", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/default/users.csv",
                "391168064600fe5eb21abc5e92711fa5", "RESOLVED", "default"),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/prod/users.csv",
                "0efa40b2ceb0896e78bc85637d877561", "RESOLVED", "prod"),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/staging/users.csv",
                "c80a5cb2a44dbcf62fb9f94cad08c6ab", "RESOLVED", "staging"),
            Arrays.asList(projectPath, "KEYWORD", "Login $user", "keywords/Login $user.keyword.json",
                "e67025688c39b39c96a7c42a6bca863a", "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Navigate from @base to @login",
                "keywords/Navigate from @base to @login.keyword.json", "a5ad6c94e46896d27e7a44dc868415ca", "RESOLVED", null));
        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * A flowchart whose name is too long for a file name. The row keeps the full name, while the
     * file path holds a shortened prefix followed by _1 before .flowchart.json, so the name cannot
     * be rebuilt from the path alone.
     */
    public void testProjectMetadataWithTruncatedArtifactNames() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/long names project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 2);
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "4b9fae4edc6792936a7fa9a39642306d", "RESOLVED", null),
            Arrays.asList(projectPath, "FLOWCHART",
                "Lorem ipsum dolor sit amet consectetur adipiscing elit Praesent venenatis tincidunt leo gravida eleifend enim egestas vel Vestibulum dictum malesuada condimentum Maecenas eros elit viverra in sapien vel tempor aliquet lacus Nunc dignissim nisi sit amet tellus vestibulum quis semper",
                "flowcharts/Lorem ipsum dolor sit amet consectetur adipiscing elit Praesent venenatis tincidunt leo gravida ele_1.flowchart.json",
                "4c7a9cd83e8509fe1b2a26d85bda46ae", "RESOLVED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * Only flow1 and users.csv are expected as rows, 2 in all, so anything else in this project's
     * artifact folders must be left out of the table.
     */
    public void testProjectMetadataWithExtraFilesThatShouldNotBeAddedToMetadata() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/other files in artifact dir project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 2);
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "4b9fae4edc6792936a7fa9a39642306d", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/users.csv", "48f51bcf6b8765a8a8553becc6d01f6f",
                "RESOLVED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * A flowchart named 21 is stored as the text "21" and matched by string equality in
     * assertMetadata. With the usual five other artifacts, this gives 6 rows.
     */
    public void testProjectMetadataWithFlowchartHavingOnlyNumbersInName() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/flowchart name with numbers"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 6);
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "21", "flowcharts/21.flowchart.json",
                "128d77efda1e32cfda82f3bcb3185440", "RESOLVED", null),
            Arrays.asList(projectPath, "ENTITY", "user", "entities/user.entity.json", "34f388a3f99064826c23aa720d074eb5",
                "RESOLVED", null),
            Arrays.asList(projectPath, "SCREEN", "login", "screens/login.screen.json",
                "28d6bdf80363863f0fc72d220c8a4e8b", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "users.csv", "datasets/users.csv", "48f51bcf6b8765a8a8553becc6d01f6f",
                "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Login $user", "keywords/Login $user.keyword.json",
                "e67025688c39b39c96a7c42a6bca863a", "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Navigate from @base to @login",
                "keywords/Navigate from @base to @login.keyword.json", "a5ad6c94e46896d27e7a44dc868415ca", "RESOLVED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * Names containing ':' '<' '>' are stored unchanged in the name column, while the file path
     * holds marker sequences in their place. For example, flow:<abc> maps to
     * flow__TFC_COL____TFC__LT__abc__TFC__GT__.flowchart.json.
     */
    public void testProjectMetadataWithArtifactsHavingSpecialCharacterInName() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/special characters project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 3);
        // The two dataset rows share a hash, which is allowed because rows are keyed by type, name
        // and environment, not by content.
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow:<abc>",
                "flowcharts/flow__TFC_COL____TFC__LT__abc__TFC__GT__.flowchart.json", "fc9f1f4132a91540e36a868fe573fb14",
                "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "data:segmented.csv", "datasets/data__TFC_COL__segmented.csv",
                "e5ebd4c02cefbe7955977c67ada242b7", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "data<union>.csv", "datasets/data__TFC__LT__union__TFC__GT__.csv",
                "e5ebd4c02cefbe7955977c67ada242b7", "RESOLVED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * From this project, exactly one row is expected, the one for flow1.
     */
    public void testProjectMetadataWithInvalidArtifactJson() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/invalid json project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 1);
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "4b9fae4edc6792936a7fa9a39642306d", "RESOLVED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);
    }

    /**
     * A project whose files include merge conflicts: 5 of the 10 rows are UNMERGED, one for each
     * of the five artifact types, and the other 5 are RESOLVED.
     */
    public void testProjectMetadataWithConflictPatternInArtifact() throws Exception {
        String projectPath = Utils.makePathOSIndependent(
            Configuration.getAbsoluteTestDataPath("flowchartsMetadata/load metadata for project having merge conflict"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        // 10 rows: two flowcharts, two entities, two screens, two keywords and two datasets.
        assertMetadataRows(fcMetadata, 10);
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "Registration", "flowcharts/Registration.flowchart.json",
                "14602a3080e157f7d9daea085cbeacee", "UNMERGED", null),
            Arrays.asList(projectPath, "FLOWCHART", "Shopping Cart", "flowcharts/Shopping Cart.flowchart.json",
                "577babc6d6450733a5cd1f0a7b51b7a0", "RESOLVED", null),
            Arrays.asList(projectPath, "ENTITY", "user conflicted", "entities/user conflicted.entity.json",
                "9530d31f7d4fad79858f5704588598e3", "UNMERGED", null),
            Arrays.asList(projectPath, "ENTITY", "user", "entities/user.entity.json", "1dc60191db812f72bdf0150137d22f8d",
                "RESOLVED", null),
            Arrays.asList(projectPath, "SCREEN", "base conflict", "screens/base conflict.screen.json",
                "fd7fbaa6d3e1a91c189c5882c904ad6f", "UNMERGED", null),
            Arrays.asList(projectPath, "SCREEN", "base", "screens/base.screen.json",
                "f214747734fda0f7fddc3be3ad27413a", "RESOLVED", null),

            Arrays.asList(projectPath, "KEYWORD", "Enter $user details", "keywords/Enter $user details.keyword.json",
                "b3ff7413e8937ccb97c41fb246cf1f2d", "RESOLVED", null),
            Arrays.asList(projectPath, "KEYWORD", "Confirm Registration", "keywords/Confirm Registration.keyword.json",
                "e012d6f517eb5b2e033ae12258054210", "UNMERGED", null),
            Arrays.asList(projectPath, "DATASETS", "Registration Data.csv", "datasets/Registration Data.csv",
                "b27e5f900d9c273b0eb5a3dc6fa7d188", "RESOLVED", null),
            Arrays.asList(projectPath, "DATASETS", "user_details.csv", "datasets/user_details.csv",
                "f22e16d81a3f738dbe7077ce2db8e5df", "UNMERGED", null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);

        // The total counts every UNMERGED row. Registration, user conflicted, base conflict,
        // Confirm Registration and user_details.csv give 5, and counting per type gives 1 for each
        // of the five types.
        assertEquals(5, fcMetadata.getMergeConflictCount());
        assertEquals(1, fcMetadata.getMergeConflictCountByArtifactType("FLOWCHART"));
        assertEquals(1, fcMetadata.getMergeConflictCountByArtifactType("ENTITY"));
        assertEquals(1, fcMetadata.getMergeConflictCountByArtifactType("SCREEN"));
        assertEquals(1, fcMetadata.getMergeConflictCountByArtifactType("KEYWORD"));
        assertEquals(1, fcMetadata.getMergeConflictCountByArtifactType("DATASETS"));
    }

    /**
     * A path that has neither a folder nor rows must report that no metadata exists.
     */
    public void checkIfMetadataExistsForEmptyProject() throws IOException {
        String projectPath = Utils.makePathOSIndependent(
            Configuration.getAbsoluteTestDataPath("flowchartsMetadata/this project does not exist"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertFalse(fcMetadata.checkIfMetadataExists());
    }

    /**
     * Moves the single users.csv row, which has no environment, into the default environment and
     * checks that the row is updated rather than duplicated.
     */
    public void testMoveDatasetToEnv() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 6);
        ArrayList<ArrayList<String>> datasetRows = fcMetadata.getMetadataForArtifact("DATASETS",
            "users.csv");
        // Before the move, the two-argument lookup finds one row with a null environment and the
        // path directly under datasets.
        assertEquals(1, datasetRows.size());
        assertEquals("DATASETS", datasetRows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", datasetRows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/users.csv", datasetRows.get(0).get(FILE_PATH_INDEX));
        assertNull(datasetRows.get(0).get(ENV_INDEX));
        assertEquals("48f51bcf6b8765a8a8553becc6d01f6f", datasetRows.get(0).get(MD5_HASH_INDEX));

        // The arguments are the dataset name, its new relative path and the environment. The row
        // count stays at 6 and the hash is unchanged, so the existing row is rewritten in place
        // instead of a second row being added.
        fcMetadata.moveDatasetToEnv("users.csv", "datasets/default/users.csv", "default");

        assertMetadataRows(fcMetadata, 6);
        // After the move, the row is read through the three-argument lookup that includes the
        // environment.
        datasetRows = fcMetadata.getMetadataForArtifact("DATASETS", "users.csv", "default");
        assertEquals(1, datasetRows.size());
        assertEquals("DATASETS", datasetRows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", datasetRows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/default/users.csv", datasetRows.get(0).get(FILE_PATH_INDEX));
        assertEquals("default", datasetRows.get(0).get(ENV_INDEX));
        assertEquals("48f51bcf6b8765a8a8553becc6d01f6f", datasetRows.get(0).get(MD5_HASH_INDEX));
    }

    /**
     * Marks the prod copy of users.csv as UNMERGED and stores a new hash in the same call, then
     * reads the row back.
     */
    public void testUpdateArtifactConflictType() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        ArrayList<ArrayList<String>> datasetRows = fcMetadata.getMetadataForArtifact("DATASETS",
            "users.csv", "prod");
        assertEquals(1, datasetRows.size());
        assertEquals("DATASETS", datasetRows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", datasetRows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/prod/users.csv", datasetRows.get(0).get(FILE_PATH_INDEX));
        assertEquals("0efa40b2ceb0896e78bc85637d877561", datasetRows.get(0).get(MD5_HASH_INDEX));
        assertEquals("RESOLVED", datasetRows.get(0).get(CONFLICT_TYPE_INDEX));
        assertEquals("prod", datasetRows.get(0).get(ENV_INDEX));

        // update conflict type
        fcMetadata.updateArtifactConflictType("DATASETS", "users.csv",
            "UNMERGED", "e287b5f7a38876de5f461981f73216cc", "prod");

        // The count stays at 8 and the path and environment are unchanged, so only the conflict
        // type and the hash were rewritten on the matched row.
        assertMetadataRows(fcMetadata, 8);
        datasetRows = fcMetadata.getMetadataForArtifact("DATASETS", "users.csv", "prod");
        assertEquals(1, datasetRows.size());
        assertEquals("DATASETS", datasetRows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", datasetRows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/prod/users.csv", datasetRows.get(0).get(FILE_PATH_INDEX));
        assertEquals("UNMERGED", datasetRows.get(0).get(CONFLICT_TYPE_INDEX));
        assertEquals("e287b5f7a38876de5f461981f73216cc", datasetRows.get(0).get(MD5_HASH_INDEX));
        assertEquals("prod", datasetRows.get(0).get(ENV_INDEX));
    }

    /**
     * Renames a project folder through TFCProject.updateProject and checks that its metadata rows
     * follow the folder to the new directory.
     */
    public void testRenameProject() throws Exception {
        String projectBackup = Utils.makePathOSIndependent(
            Configuration.getAbsoluteTestDataPath("flowchartsMetadata/rename-project-and-metadata-project/backup/new project"));
        String projectPath = Utils.makePathOSIndependent(
            Configuration.getAbsoluteTestDataPath("flowchartsMetadata/rename-project-and-metadata-project/new project"));
        String renamedProjectPath = Utils.makePathOSIndependent(Configuration
            .getAbsoluteTestDataPath("flowchartsMetadata/rename-project-and-metadata-project/new project renamed"));

        Path pProjectBackup = Paths.get(projectBackup);
        Path pProjectPath = Paths.get(projectPath);

        // Both the working copy and any renamed copy left by an earlier run are removed first. The
        // copy from backup then starts from the same files, and the rename target is free.
        Utils.deleteDir(pProjectPath.toFile());
        Utils.deleteDir(Paths.get(renamedProjectPath).toFile());

        // restore project from backup
        FileUtils.copyDir(pProjectBackup.toFile(), pProjectPath.toFile());

        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 5);
        // Rows with eight entries: flow1 carries an info value holding a flowchart UID as JSON
        // text, while every keyword row must have null info.
        List<List<String>> expectedMetadata = Arrays.asList(
            Arrays.asList(projectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "a724c206c44aca5a4f8baa8486bf3181", "RESOLVED", null, "{\"flowChartUID\" : \"fcUID_flow1_0\"}"),
            Arrays.asList(projectPath, "KEYWORD", "Action 1", "keywords/Action 1.keyword.json",
                "ff11bd9da249e3b97b9fb7821de53d1b", "RESOLVED", null, null),

            Arrays.asList(projectPath, "KEYWORD", "Action 2", "keywords/Action 2.keyword.json",
                "db7df162c8f6f6022ac7cd7d1ce48262", "RESOLVED", null, null),
            Arrays.asList(projectPath, "KEYWORD", "Outcome", "keywords/Outcome.keyword.json",
                "d3e00f7affa71c8962bb530d0744f0dc", "RESOLVED", null, null),

            Arrays.asList(projectPath, "KEYWORD", "yowwsa action", "keywords/yowwsa action.keyword.json",
                "933319a8c2a92bccb447dfe7d09d823a", "RESOLVED", null, null)
        );

        assertMetadata(fcMetadata, projectPath, expectedMetadata);

        // The arguments are the project folder, its flowcharts_project.json file, the new title
        // and the new project JSON text. The returned message is checked below.
        String message = TFCProject.getInstance().updateProject(pProjectPath.toFile(),
            pProjectPath.resolve("flowcharts_project.json").toFile(), "new project renamed",
            "{\n" + "  \"description\": \"\",\n" + "  \"title\": \"new project renamed\",\n" + "  \"content\": {\n"
                + "    \"executionOrder\": [\n" + "      \"flow1\"\n" + "    ],\n" + "    \"filters\": {},\n"
                + "    \"isCustomFunctionsFromScriptsDir\": false,\n" + "    \"projectSuiteInfo\": [],\n"
                + "    \"flowchartsAndExternalDdcsvInfo\": {}\n" + "  }\n" + "}");

        // The old folder must be gone and the new one present, which shows that the folder itself
        // was renamed on disk.
        assertFalse(pProjectPath.toFile().exists());
        pProjectPath = Paths.get(renamedProjectPath);
        assertTrue(pProjectPath.toFile().exists());
        // On success, the message is "success: " followed by the new absolute path.
        assertEquals("success: " + renamedProjectPath, message);

        // Same five rows as before the rename, with only the project directory column changed.
        expectedMetadata = Arrays.asList(
            Arrays.asList(renamedProjectPath, "FLOWCHART", "flow1", "flowcharts/flow1.flowchart.json",
                "a724c206c44aca5a4f8baa8486bf3181", "RESOLVED", null, "{\"flowChartUID\" : \"fcUID_flow1_0\"}"),
            Arrays.asList(renamedProjectPath, "KEYWORD", "Action 1", "keywords/Action 1.keyword.json",
                "ff11bd9da249e3b97b9fb7821de53d1b", "RESOLVED", null, null),

            Arrays.asList(renamedProjectPath, "KEYWORD", "Action 2", "keywords/Action 2.keyword.json",
                "db7df162c8f6f6022ac7cd7d1ce48262", "RESOLVED", null, null),

            Arrays.asList(renamedProjectPath, "KEYWORD", "Outcome", "keywords/Outcome.keyword.json",
                "d3e00f7affa71c8962bb530d0744f0dc", "RESOLVED", null, null),

            Arrays.asList(renamedProjectPath, "KEYWORD", "yowwsa action", "keywords/yowwsa action.keyword.json",
                "933319a8c2a92bccb447dfe7d09d823a", "RESOLVED", null, null)

        );

        // old metadata should not exist
        assertFalse(fcMetadata.checkIfMetadataExists());
        // The original instance is still bound to the old path and now finds no rows, so a new
        // FlowchartsMetadata must be built for the renamed folder.
        assertMetadataRows(fcMetadata, 0);

        // metadata should exist under the renamed project path
        FlowchartsMetadata fcMetadataUpdated = new FlowchartsMetadata(renamedProjectPath);
        // A fresh instance on the new path sees the same 5 rows, with hashes and info intact.
        assertTrue(fcMetadataUpdated.checkIfMetadataExists());

        assertMetadataRows(fcMetadataUpdated, 5);
        assertMetadata(fcMetadataUpdated, renamedProjectPath, expectedMetadata);

        // delete renamedProjectPath project
        Utils.deleteDir(Paths.get(renamedProjectPath).toFile());
    }

    /**
     * Renames the project only in the metadata table. renameProject takes a bare folder name, and
     * the test expects every row's project directory to become that name placed beside the old
     * folder under flowchartsMetadata.
     */
    public void testRenameProjectInMetadata() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));

        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        ArrayList<ArrayList<String>> rows = fcMetadata.getAllMetadataForProject();
        // Before the rename, every row carries the original project path.
        for (ArrayList<String> row : rows) {
            assertEquals(projectPath, row.get(PROJECT_DIR_INDEX));
        }

        // The same instance still returns 8 rows afterwards, now with the new directory, so
        // renameProject also rebinds this object to the new path; in testRenameProject, by
        // contrast, the old instance loses its rows.
        fcMetadata.renameProject("renamed project with env");

        // validate the number of rows in metadata remains the same after rename
        assertMetadataRows(fcMetadata, 8);

        // validate project paths in metadata are updated after rename
        rows = fcMetadata.getAllMetadataForProject();
        for (ArrayList<String> row : rows) {
            assertEquals(Utils.makePathOSIndependent(
                Configuration.getAbsoluteTestDataPath("flowchartsMetadata/renamed project with env")),
                row.get(PROJECT_DIR_INDEX));
        }
    }

    /**
     * Replaces stored hashes. The flowchart is addressed with a null environment and the dataset
     * with staging, and each lookup afterwards sees the new value on its single row.
     */
    public void testUpdateArtifactHash() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        // The two-argument lookup serves artifacts that have no environment; it returns a list
        // with one row for flow1.
        ArrayList<ArrayList<String>> rows = fcMetadata.getMetadataForArtifact("FLOWCHART", "flow1");
        assertEquals(1, rows.size());
        assertEquals("FLOWCHART", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("flow1", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("4b9fae4edc6792936a7fa9a39642306d", rows.get(0).get(MD5_HASH_INDEX));

        // A null environment selects the flowchart row; the hash changes while type and name stay
        // the same.
        fcMetadata.updateArtifactHash("FLOWCHART", "flow1", "4ef51adb0ca022c8f01bd1638cd4e5e7",
            null);
        rows = fcMetadata.getMetadataForArtifact("FLOWCHART", "flow1");
        assertEquals(1, rows.size());
        assertEquals("FLOWCHART", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("flow1", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("4ef51adb0ca022c8f01bd1638cd4e5e7", rows.get(0).get(MD5_HASH_INDEX));

        rows = fcMetadata.getMetadataForArtifact("DATASETS", "users.csv", "staging");
        assertEquals(1, rows.size());
        assertEquals("DATASETS", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("c80a5cb2a44dbcf62fb9f94cad08c6ab", rows.get(0).get(MD5_HASH_INDEX));
        // Only the staging copy is addressed; the default and prod copies of users.csv are
        // separate rows with their own hashes.
        fcMetadata.updateArtifactHash("DATASETS", "users.csv", "4ef51adb0ca022c8f01bd1638cd4e5e7",
            "staging");

        rows = fcMetadata.getMetadataForArtifact("DATASETS", "users.csv", "staging");
        assertEquals(1, rows.size());
        assertEquals("DATASETS", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("4ef51adb0ca022c8f01bd1638cd4e5e7", rows.get(0).get(MD5_HASH_INDEX));
    }

    /**
     * Existence checks use the two-argument form for artifacts without an environment and the
     * three-argument form for datasets.
     */
    public void testCheckIfArtifactExists() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        // Both an environment-less flowchart and one environment copy of a dataset are found.
        assertTrue(fcMetadata.checkIfArtifactExists("FLOWCHART", "flow1"));
        assertTrue(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "prod"));

        assertFalse(fcMetadata.checkIfArtifactExists("FLOWCHART", "flowx"));
        assertFalse(fcMetadata.checkIfArtifactExists("DATASETS", "userx.csv", "default"));
        // The environment is part of the match: users.csv in qa is absent even though users.csv
        // exists in default, prod and staging.
        assertFalse(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "qa"));
    }

    /**
     * File paths come back relative to the project; a null environment selects the flowchart row,
     * and prod selects the matching dataset copy.
     */
    public void testGetFilePathForArtifact() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        assertEquals("flowcharts/flow1.flowchart.json",
            fcMetadata.getFilePathForArtifact("FLOWCHART", "flow1", null));

        assertEquals("datasets/prod/users.csv",
            fcMetadata.getFilePathForArtifact("DATASETS", "users.csv", "prod"));

    }

    /**
     * Hashes per artifact; for datasets the environment decides which of the three users.csv
     * hashes is returned, here the default one.
     */
    public void testGetMD5HashForArtifact() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        assertEquals("4b9fae4edc6792936a7fa9a39642306d",
            fcMetadata.getMD5HashForArtifact("FLOWCHART", "flow1", null));

        assertEquals("391168064600fe5eb21abc5e92711fa5",
            fcMetadata.getMD5HashForArtifact("DATASETS", "users.csv", "default"));
    }

    /**
     * The conflict type is read per row; right after a scan of this project, each file is
     * RESOLVED.
     */
    public void testGetConflictTypeForArtifact() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        assertEquals("RESOLVED",
            fcMetadata.getConflictTypeForArtifact("FLOWCHART", "flow1", null));

        assertEquals("RESOLVED",
            fcMetadata.getConflictTypeForArtifact("DATASETS", "users.csv", "default"));
    }

    /**
     * Deletion by type and relative file path. Each call removes exactly one row (8 to 7 to 6),
     * and for the dataset only the prod copy goes, because the path names one environment folder.
     */
    public void testDeleteArtifactByFilePath() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        assertTrue(fcMetadata.checkIfArtifactExists("FLOWCHART", "flow1"));
        fcMetadata.deleteArtifact("FLOWCHART", "flowcharts/flow1.flowchart.json");

        assertMetadataRows(fcMetadata, 7);
        assertFalse(fcMetadata.checkIfArtifactExists("FLOWCHART", "flow1"));

        assertTrue(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "prod"));
        fcMetadata.deleteArtifact("DATASETS", "datasets/prod/users.csv");

        assertMetadataRows(fcMetadata, 6);
        assertFalse(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "prod"));
    }

    /**
     * Deletion by type, name and environment instead of file path. The counts drop the same way,
     * so the environment limits the dataset delete to one of the three users.csv rows.
     */
    public void testDeleteArtifact() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        assertTrue(fcMetadata.checkIfArtifactExists("FLOWCHART", "flow1"));
        fcMetadata.deleteArtifact("FLOWCHART", "flow1", null);

        assertMetadataRows(fcMetadata, 7);
        assertFalse(fcMetadata.checkIfArtifactExists("FLOWCHART", "flow1"));

        assertTrue(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "prod"));
        fcMetadata.deleteArtifact("DATASETS", "users.csv", "prod");

        assertMetadataRows(fcMetadata, 6);
        assertFalse(fcMetadata.checkIfArtifactExists("DATASETS", "users.csv", "prod"));
    }

    /**
     * Looks up a single row by its relative path. The environment in the returned row is null for
     * the entity and staging for the file under the staging folder.
     */
    public void testGetArtifactByFilePath() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        List<String> row = fcMetadata.getArtifactByFilePath("ENTITY",
            "entities/user.entity.json");
        // The assertion rejects both null and an empty list, covering either way a missing row
        // could be reported.
        assertTrue(row != null && !row.isEmpty());
        assertEquals("ENTITY", row.get(ARTIFACT_TYPE_INDEX));
        assertEquals("user", row.get(ARTIFACT_NAME_INDEX));
        assertEquals("entities/user.entity.json", row.get(FILE_PATH_INDEX));
        assertNull(row.get(ENV_INDEX));

        row = fcMetadata.getArtifactByFilePath("DATASETS", "datasets/staging/users.csv");
        assertTrue(row != null && !row.isEmpty());
        assertEquals("DATASETS", row.get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", row.get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/staging/users.csv", row.get(FILE_PATH_INDEX));
        assertEquals("staging", row.get(ENV_INDEX));
    }

    /**
     * deleteProject removes every row of the project, after which checkIfMetadataExists reports
     * false.
     */
    public void testDeleteProject() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        fcMetadata.deleteProject();
        assertFalse(fcMetadata.checkIfMetadataExists());
    }

    /**
     * Adds rows directly, without a scan. The arguments are type, name, relative path, hash,
     * conflict type and environment, and each call adds one row (8 to 9 to 10).
     */
    public void testAddArtifact() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        fcMetadata.addArtifact("FLOWCHART", "flow2", "flowcharts/flow2.flowchart.json",
            "6ba409ca9ca022c8f01bd1638bd8f6e7", "RESOLVED", null);

        assertMetadataRows(fcMetadata, 9);
        ArrayList<ArrayList<String>> rows = fcMetadata.getMetadataForArtifact("FLOWCHART", "flow2");
        assertEquals(1, rows.size());
        assertEquals("FLOWCHART", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("flow2", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("flowcharts/flow2.flowchart.json", rows.get(0).get(FILE_PATH_INDEX));
        assertEquals("6ba409ca9ca022c8f01bd1638bd8f6e7", rows.get(0).get(MD5_HASH_INDEX));
        assertEquals("RESOLVED", rows.get(0).get(CONFLICT_TYPE_INDEX));

        // A fourth users.csv row in the new qa environment is accepted beside default, prod and
        // staging, since the environment is part of the row key.
        fcMetadata.addArtifact("DATASETS", "users.csv", "datasets/qa/users.csv",
            "c486a05149ac40ab7c3c5d19b5e5ac62", "RESOLVED", "qa");

        assertMetadataRows(fcMetadata, 10);
        rows = fcMetadata.getMetadataForArtifact("DATASETS", "users.csv", "qa");
        assertEquals(1, rows.size());
        assertEquals("DATASETS", rows.get(0).get(ARTIFACT_TYPE_INDEX));
        assertEquals("users.csv", rows.get(0).get(ARTIFACT_NAME_INDEX));
        assertEquals("datasets/qa/users.csv", rows.get(0).get(FILE_PATH_INDEX));
        assertEquals("c486a05149ac40ab7c3c5d19b5e5ac62", rows.get(0).get(MD5_HASH_INDEX));
        assertEquals("RESOLVED", rows.get(0).get(CONFLICT_TYPE_INDEX));
        assertEquals("qa", rows.get(0).get(ENV_INDEX));

    }

    /**
     * Removes all DATASETS rows at once: the three environment rows go, leaving 8 - 3 = 5.
     */
    public void testDeleteAllArtifactsOfType() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);
        assertMetadataRows(fcMetadata, 0);

        assertFalse(fcMetadata.checkIfMetadataExists());
        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());

        assertMetadataRows(fcMetadata, 8);
        fcMetadata.deleteAllArtifactsOfType("DATASETS");
        assertMetadataRows(fcMetadata, 5);
        ArrayList<ArrayList<String>> rows = fcMetadata.getAllMetadataForProject();
        // Stream.count returns a long, so it is cast to int to match the int overload of
        // assertEquals.
        assertEquals(0, (int) rows.stream().filter(row -> row.get(ARTIFACT_TYPE_INDEX).equals("DATASETS")).count());
    }

    /**
     * Checks the JSON view of the plain project. Records are grouped under lower-case plural type
     * keys and then keyed by artifact name, and each record repeats type, name, path, conflict
     * type, project directory (pDir) and hash.
     */
    public void testGetAllMetadataForProjectAsJson() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);

        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);

        // The expected text follows getSortedJson's order: flowcharts, keywords, entities,
        // screens, datasets. Only flow1 has an info field, whose value is JSON text escaped inside
        // the string; records with null info carry no info key, and records without an environment
        // carry no env key.
        String expectedJson = "{\"flowcharts\" : {\"flow1\" : {\"artifactType\" : \"FLOWCHART\",\"artifactName\" : \"flow1\",\"filePath\" : \"flowcharts/flow1.flowchart.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"4b9fae4edc6792936a7fa9a39642306d\",\"info\" : \"{\\\"flowChartUID\\\" : \\\"fcUID_1729068956463\\\"}\"}},\"keywords\" : {\"Login $user\" : {\"artifactType\" : \"KEYWORD\",\"artifactName\" : \"Login $user\",\"filePath\" : \"keywords/Login $user.keyword.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"e67025688c39b39c96a7c42a6bca863a\"},\"Navigate from @base to @login\" : {\"artifactType\" : \"KEYWORD\",\"artifactName\" : \"Navigate from @base to @login\",\"filePath\" : \"keywords/Navigate from @base to @login.keyword.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"a5ad6c94e46896d27e7a44dc868415ca\"}},\"entities\" : {\"user\" : {\"artifactType\" : \"ENTITY\",\"artifactName\" : \"user\",\"filePath\" : \"entities/user.entity.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"34f388a3f99064826c23aa720d074eb5\"}},\"screens\" : {\"login\" : {\"artifactType\" : \"SCREEN\",\"artifactName\" : \"login\",\"filePath\" : \"screens/login.screen.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"28d6bdf80363863f0fc72d220c8a4e8b\"}},\"datasets\" : {\"users.csv\" : {\"artifactType\" : \"DATASETS\",\"artifactName\" : \"users.csv\",\"filePath\" : \"datasets/users.csv\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath + "\",\"md5\" : \"48f51bcf6b8765a8a8553becc6d01f6f\"}}}";

        // The parsed result is reordered before the comparison, so only content and the sort rules
        // decide the match, not the store's key order.
        String sortedJson = getSortedJson(
            (NativeObject) TFCProjectUtils.parseJSON(fcMetadata.getAllMetadataForProjectAsJson()));
        assertEquals(expectedJson, sortedJson);
    }

    /**
     * With environments, the datasets group gains one more level, mapping environment name to a
     * map of file name to record; each of these records includes an env field.
     */
    public void testGetAllMetadataForProjectAsJsonForEnvDatasets() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);

        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);

        String expectedJson = "{\"flowcharts\" : {\"flow1\" : {\"artifactType\" : \"FLOWCHART\",\"artifactName\" : \"flow1\",\"filePath\" : \"flowcharts/flow1.flowchart.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"4b9fae4edc6792936a7fa9a39642306d\",\"info\" : \"{\\\"flowChartUID\\\" : \\\"fcUID_1729068956463\\\"}\"}},\"keywords\" : {\"Login $user\" : {\"artifactType\" : \"KEYWORD\",\"artifactName\" : \"Login $user\",\"filePath\" : \"keywords/Login $user.keyword.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"e67025688c39b39c96a7c42a6bca863a\"},\"Navigate from @base to @login\" : {\"artifactType\" : \"KEYWORD\",\"artifactName\" : \"Navigate from @base to @login\",\"filePath\" : \"keywords/Navigate from @base to @login.keyword.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"a5ad6c94e46896d27e7a44dc868415ca\"}},\"entities\" : {\"user\" : {\"artifactType\" : \"ENTITY\",\"artifactName\" : \"user\",\"filePath\" : \"entities/user.entity.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"34f388a3f99064826c23aa720d074eb5\"}},\"screens\" : {\"login\" : {\"artifactType\" : \"SCREEN\",\"artifactName\" : \"login\",\"filePath\" : \"screens/login.screen.json\",\"conflictType\" : \"RESOLVED\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"28d6bdf80363863f0fc72d220c8a4e8b\"}},\"datasets\" : {\"default\" : {\"users.csv\" : {\"artifactType\" : \"DATASETS\",\"artifactName\" : \"users.csv\",\"filePath\" : \"datasets/default/users.csv\",\"conflictType\" : \"RESOLVED\",\"env\" : \"default\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"391168064600fe5eb21abc5e92711fa5\"}},\"prod\" : {\"users.csv\" : {\"artifactType\" : \"DATASETS\",\"artifactName\" : \"users.csv\",\"filePath\" : \"datasets/prod/users.csv\",\"conflictType\" : \"RESOLVED\",\"env\" : \"prod\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"0efa40b2ceb0896e78bc85637d877561\"}},\"staging\" : {\"users.csv\" : {\"artifactType\" : \"DATASETS\",\"artifactName\" : \"users.csv\",\"filePath\" : \"datasets/staging/users.csv\",\"conflictType\" : \"RESOLVED\",\"env\" : \"staging\",\"pDir\" : \""
            + projectPath
            + "\",\"md5\" : \"c80a5cb2a44dbcf62fb9f94cad08c6ab\"}}}}";

        String sortedJson = getSortedJson(
            (NativeObject) TFCProjectUtils.parseJSON(fcMetadata.getAllMetadataForProjectAsJson()));
        // The three environment keys sort as default, prod, staging; each holds one users.csv
        // record with its own path and hash.
        assertEquals(expectedJson, sortedJson);
    }

    /**
     * Reads and writes the info column. Reads take an environment argument, which is null for
     * artifacts without one.
     */
    public void testUpdateAndGetInfo() throws Exception {
        String projectPath = Utils
            .makePathOSIndependent(Configuration.getAbsoluteTestDataPath("flowchartsMetadata/simple project with env"));
        FlowchartsMetadata fcMetadata = new FlowchartsMetadata(projectPath);

        FlowchartsVisitor.createArtifactNamesMetadata(Paths.get(projectPath), false);
        assertTrue(fcMetadata.checkIfMetadataExists());
        assertMetadataRows(fcMetadata, 8);

        assertEquals("{\"flowChartUID\" : \"fcUID_1729068956463\"}",
            fcMetadata.getInfo("FLOWCHART", "flow1", null));

        // The staging dataset row exists but has no info, so null comes back.
        assertNull(fcMetadata.getInfo("DATASETS", "users.csv", "staging"));

        String info = "{ \"info\": \"Flowchart info set\" }";
        // The three-argument updateInfo addresses rows without an environment, and the
        // four-argument form addresses a dataset environment; each read returns exactly the text
        // written.
        fcMetadata.updateInfo("FLOWCHART", "flow1", info);
        assertEquals(info, fcMetadata.getInfo("FLOWCHART", "flow1", null));

        info = "{ \"info\": \"Dataset info set\" }";
        fcMetadata.updateInfo("DATASETS", "users.csv", "staging", info);
        assertEquals(info, fcMetadata.getInfo("DATASETS", "users.csv", "staging"));

        // No qa row exists, so the update creates nothing and the read still returns null; in the
        // assertion below, info serves only as the failure message.
        fcMetadata.updateInfo("DATASETS", "users.csv", "qa", info);
        assertNull(info, fcMetadata.getInfo("DATASETS", "users.csv", "qa"));
    }

    @Override
    public void tearDown() throws Exception {
        // Empties the shared table after every test so the next one starts at zero rows; the
        // handle is dropped afterwards, and the base teardown runs last.
        String deleteAllQuery = "DELETE FROM FC_METADATA";
        metadataDB.executeSQL(deleteAllQuery);
        metadataDB = null;
        super.tearDown();
    }
}
