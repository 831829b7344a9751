package com.ibm.servicestation.web.ui.beans;

import java.util.ArrayList;

import org.eclipse.core.runtime.IStatus;

/**
 * This class represents comments in results pages.
 */
public class CommentsBean {

	/** Copyright notice. */
	static final String COPYRIGHT = "Contoso Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Contoso Corp. 2011, 2022"; //$NON-NLS-1$

	/**
	 * This class represents a comment in results pages.
	 */
	public class CommentBean {

		/**
		 * CommentBean is an inner class, so each instance is tied to its enclosing CommentsBean.
		 */
		String comment;
		String commentLabel;
		String[] commentLabelArgs;

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getCommentLabel() {
			return commentLabel;
		}

		public void setCommentLabel(String commentLabel) {
			this.commentLabel = commentLabel;
		}

		public String[] getCommentLabelArgs() {
			return commentLabelArgs;
		}

		public void setCommentLabelArgs(String[] commentLabelArgs) {
			this.commentLabelArgs = commentLabelArgs;
		}

		/**
		 * Constructor
		 *
		 * @param comment
		 * @param commentLabel
		 */
		public CommentBean(String comment, String commentLabel) {
			super();
			this.comment = comment;
			this.commentLabel = commentLabel;
		}

		/**
		 * Constructor for comments with commentLabel Args.
		 * 
		 * @param comment
		 * @param commentLabel
		 * @param commentLabelArgs : arguments for the commentLabel.
		 */
		public CommentBean(String comment, String commentLabel, String[] commentLabelArgs) {
			super();
			this.comment = comment;
			this.commentLabel = commentLabel;
			this.commentLabelArgs = commentLabelArgs;
		}
	}

	/**
	 * Returns the comments bound to this object.
	 *
	 * @return the comments bound to this object
	 */
	public ArrayList<CommentBean> getComments() {
		// The live list is returned; changes made by callers affect this bean.
		return comments;
	}

	/** List of comment objects. */
	private ArrayList<CommentBean> comments = new ArrayList<CommentBean>();

	/**
	 * Adds a comment for each status child received.
	 *
	 * @param status the status to process for children.
	 */
	public void add(IStatus status) {
		if (null == status) {
			return;
		}

		// Only the children become comments; the parent's own message is not added, so a status
		// without children adds nothing.
		IStatus[] kids = status.getChildren();

		for (IStatus kid : kids) {
			// Child messages become plain-text comments with no label.
			comments.add(new CommentBean(kid.getMessage(), null));
		}
	}

	/**
	 * Adds a comment using the specified <code>Name: Value</code> mapping.
	 *
	 * @param name  the name of the comment
	 * @param value the value of the comment
	 */
	public void add(String name, Object value) {
		// A null value adds nothing; otherwise the comment reads "name: value" using the value's
		// toString.
		if (null != value) {
			comments.add(new CommentBean(name + ": " + value, null)); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the comment with label and arguments
	 * 
	 * @param name
	 * @param label
	 * @param labelArgs
	 */
	public void add(String name, String label, String[] labelArgs) {
		comments.add(new CommentBean(name, label, labelArgs));
	}

	/**
	 * Adds the comment for label
	 * 
	 * @param name
	 * @param nameLabel
	 */
	public void add(String name, String nameLabel) {
		comments.add(new CommentBean(name, nameLabel));
	}
}
