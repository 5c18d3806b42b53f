/*
 * Parses a link of the form elementId#-dom-position-/fromPath/toPath into an element id and two
 * body paths, each path being a chain of named, indexed steps starting at body, followed by a
 * trailing integer. Control passes from DomPosition.parse to BodyPath.parse to PathStep.parse, and
 * a malformed piece at any level makes the outer call return null.
 */
package com.talbeza.bookreader;

/**
 * 「要素ID#-dom-position-/開始パス/終了パス」形式の文字列を解析した、DOMツリー上の位置です。
 */
class DomPosition {

	public final String elementId;
	public final BodyPath fromPath;
	public final BodyPath toPath;

	private DomPosition(String elementId, BodyPath fromPath, BodyPath toPath) {
		this.elementId = elementId;
		this.fromPath = fromPath;
		this.toPath = toPath;
	}

	/**
	 * Example: "p12#-dom-position-/body-div(2)-3/body-div(2)-7" gives elementId "p12", fromPath
	 * "body-div(2)-3" and toPath "body-div(2)-7"; the 15 characters skipped below are exactly the
	 * marker checked first.
	 */
	static DomPosition parse(String url) {
		String elementId = StringUtils.substringBefore(url, "#", "");
		String domPositionStr = StringUtils.substringAfter(url, "#", "");

		if (elementId.isEmpty()) {
			return null;
		}
		if (!domPositionStr.startsWith("-dom-position-/")) {
			return null;
		} else {
			// "-dom-position-/"の長さをスキップ
			String dom = domPositionStr.substring(15);
			String fromPathStr = StringUtils.substringBefore(dom, "/", "");
			String toPathStr = StringUtils.substringAfter(dom, "/", "");
			if (fromPathStr.isEmpty()) {
				return null;
			}
			if (toPathStr.isEmpty()) {
				return null;
			}
			BodyPath fromPath = BodyPath.parse(fromPathStr);
			BodyPath toPath = BodyPath.parse(toPathStr);
			if (fromPath == null) {
				return null;
			}
			if (toPath == null) {
				return null;
			}
			return new DomPosition(elementId, fromPath, toPath);
		}
	}

	static class BodyPath {

		public final PathStep[] steps;
		public final int index;

		private BodyPath(PathStep[] steps, int index) {
			this.steps = steps;
			this.index = index;
		}

		/**
		 * Splitting "body-div(2)-3" on "-" gives body, div(2) and 3: every part except the last
		 * becomes a PathStep, so steps[0] is always the body step, and the last part, 3, becomes
		 * index.
		 */
		static BodyPath parse(String bodyPath) {
			String[] components = StringUtils.split(bodyPath, "-");
			if (components.length < 2) {// 最低でもbodyと末尾のindexが必要
				return null;
			}
			String firstComponent = components[0];
			if (!"body".equals(firstComponent)) {
				return null;
			}
			PathStep[] steps = new PathStep[components.length - 1];

			for (int i = 0, n = steps.length; i < n; ++i) {
				String path = components[i];
				steps[i] = PathStep.parse(path);
				if (steps[i] == null) {
					return null;
				}
			}
			int index;
			try {
				String indexStr = components[components.length - 1];
				index = Integer.parseInt(indexStr);
			} catch (NumberFormatException ex) {
				return null;
			}
			return new BodyPath(steps, index);
		}
	}

	static class PathStep {

		public final String name;
		public final int index;

		private PathStep(String name, int index) {
			this.name = name;
			this.index = index;
		}

		/**
		 * For "div(2)" the name is "div" and the text between the "(" after it and the final ")"
		 * is "2"; a bare "body" step gets index 0 without parentheses.
		 */
		static PathStep parse(String nodePath) {
			if ("body".equals(nodePath)) {
				return new PathStep(nodePath, 0);
			}
			String name = StringUtils.substringBefore(nodePath, "(", "");
			if (name.isEmpty()) {
				return null;
			}
			if (!nodePath.endsWith(")")) {
				return null;
			}
			int index;
			try {
				String indexStr = nodePath.substring(name.length() + 1, nodePath.length() - 1);
				index = Integer.parseInt(indexStr);
			} catch (NumberFormatException ex) {
				return null;
			}
			return new PathStep(name, index);
		}
	}
}
