-- Roles; User.isTeamAdmin looks for "teamadmin" by id 3.
insert into role (id, name, free_user) values (1, 'admin', 0);
insert into role (id, name, free_user) values (2, 'user', 1);
insert into role (id, name, free_user) values (3, 'teamadmin', 0);
