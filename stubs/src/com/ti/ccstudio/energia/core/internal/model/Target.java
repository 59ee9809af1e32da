// Stand-in for the CCS host: an Energia target (a platform), read from the Energia install tree
// (<product>/energia/<id>/target.json, its libraries, and the shared examples and libraries).
package com.ti.ccstudio.energia.core.internal.model;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.ti.ccstudio.core.PathManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class Target {

	private static List<Target> instances;

	public final String id;
	public final String name;
	private final File directory;
	private final List<Board> boards = new ArrayList<>();

	private Target(File directory) throws IOException {
		this.directory = directory;
		JSONObject json = new JSONObject(Files.readString(new File(directory, "target.json").toPath())); //$NON-NLS-1$
		id = directory.getName();
		name = json.getString("name"); //$NON-NLS-1$
		JSONArray jsBoards = json.getJSONArray("boards"); //$NON-NLS-1$
		for (int i = 0; i < jsBoards.length(); i++) {
			JSONObject board = jsBoards.getJSONObject(i);
			boards.add(new Board(board.getString("id"), board.getString("name"), board.getString("device"), this)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	static File installDirectory() {
		return PathManager.INSTANCE.getProductDir().append("energia").toFile(); //$NON-NLS-1$
	}

	public static synchronized Iterable<Target> getInstances() {
		if (instances == null) {
			instances = new ArrayList<>();
			for (File dir : dirs(installDirectory())) {
				try {
					if (new File(dir, "target.json").isFile()) { //$NON-NLS-1$
						instances.add(new Target(dir));
					}
				} catch (IOException x) {
					// not a target
				}
			}
		}
		return instances;
	}

	public static Target findInstance(String targetId) {
		for (Target target : getInstances()) {
			if (target.id.equals(targetId)) {
				return target;
			}
		}
		return null;
	}

	public Iterable<Board> getAvailableBoards() {
		return boards;
	}

	/** The example sketches: one group per examples folder (the shared one, then each library's), each with its subgroups. */
	public ExampleSketchDescriptor.Group getExampleSketches() {
		ExampleSketchDescriptor.Group root = new ExampleSketchDescriptor.Group(installDirectory());
		List<File> folders = new ArrayList<>(List.of(new File(installDirectory(), "examples"))); //$NON-NLS-1$
		for (File library : getKnownLibraries()) {
			folders.add(new File(library, "examples")); //$NON-NLS-1$
		}
		for (File folder : folders) {
			if (folder.isDirectory()) {
				ExampleSketchDescriptor.Group group = new ExampleSketchDescriptor.Group(folder);
				for (File subfolder : dirs(folder)) {
					ExampleSketchDescriptor.Group subgroup = new ExampleSketchDescriptor.Group(subfolder);
					for (File sketchDir : dirs(subfolder)) {
						File sketch = new File(sketchDir, sketchDir.getName() + ".ino"); //$NON-NLS-1$
						if (sketch.isFile()) {
							subgroup.examples.add(new ExampleSketchDescriptor(sketch));
						}
					}
					group.subgroups.add(subgroup);
				}
				root.subgroups.add(group);
			}
		}
		return root;
	}

	/** The library folders: the shared ones, then the target's own. */
	public Iterable<File> getKnownLibraries() {
		List<File> libraries = new ArrayList<>(dirs(new File(installDirectory(), "libraries"))); //$NON-NLS-1$
		libraries.addAll(dirs(new File(directory, "libraries"))); //$NON-NLS-1$
		return libraries;
	}

	private static List<File> dirs(File parent) {
		List<File> dirs = new ArrayList<>();
		File[] files = parent.listFiles(File::isDirectory);
		for (File f : files == null ? new File[0] : files) {
			dirs.add(f);
		}
		dirs.sort(null);
		return dirs;
	}

	public static class ExampleSketchDescriptor {
		public final File sketchFile;

		ExampleSketchDescriptor(File sketchFile) {
			this.sketchFile = sketchFile;
		}

		public String getLabel() {
			return sketchFile.getParentFile().getName();
		}

		public static class Group {
			public final File groupDirectory;
			public final List<Group> subgroups = new ArrayList<>();
			public final List<ExampleSketchDescriptor> examples = new ArrayList<>();

			Group(File groupDirectory) {
				this.groupDirectory = groupDirectory;
			}
		}
	}
}
