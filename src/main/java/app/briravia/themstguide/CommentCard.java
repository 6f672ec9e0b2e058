package app.briravia.themstguide;

import java.util.Date;

//Holds the data of a comment card
public class CommentCard {
    //these fields hold the values of the comment document, named as they are stored
    private String Comment, User;

    //The time the comment was posted
    private Date Time;

    public CommentCard() { //The no args constructor

    }

    //gets comment
    public String getComment() {
        return Comment;
    }

    //gets user
    public String getUser() {
        return User;
    }

    //gets time
    public Date getTime() {
        return Time;
    }
}
