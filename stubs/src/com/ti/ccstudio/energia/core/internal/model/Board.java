// Stand-in for the CCS host: an Energia board, with the device it carries.
package com.ti.ccstudio.energia.core.internal.model;

public class Board {

	public final String id;
	public final String name;
	public final String deviceId;
	public final Target target;

	Board(String id, String name, String deviceId, Target target) {
		this.id = id;
		this.name = name;
		this.deviceId = deviceId;
		this.target = target;
	}

	public static Board findInstance(String boardId) {
		for (Target target : Target.getInstances()) {
			for (Board board : target.getAvailableBoards()) {
				if (board.id.equals(boardId)) {
					return board;
				}
			}
		}
		return null;
	}
}
